/*
 * Documents one key of the API's JSON answers: its wire name, a type label and what it holds.
 * APIRFS builds them next to the key constants.
 */
package anne.http;

public class APIResponseField {

    public final String name;
    public final String type;
    public final String description;

    public APIResponseField(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }
}
