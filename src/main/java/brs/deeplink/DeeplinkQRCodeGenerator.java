/*
 * The QR-code maker for deeplinks that the node hands to its API. No API handler of this program
 * draws deeplink QR codes, so it carries no drawing members; the API only holds it.
 */
package brs.deeplink;

public class DeeplinkQRCodeGenerator {
}
