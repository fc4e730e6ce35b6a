/*
 * Turns raw PHP CGI output into a servlet response. The whole output is buffered, the header block
 * is split from the body, and headers are applied to the response. Meta tags and an optional base
 * tag are injected into HTML before the body is written. Output with no separator is written
 * whole, with the same HTML injection.
 */
package anne.external_data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class PhpResponseParser {
    
    /**
     * Parse PHP CGI output that contains headers separated from body by blank line.
     * Handles both LF and CRLF line endings.
     */
    public static void parseAndWriteResponse(InputStream phpOutput, 
                                            HttpServletResponse response,
                                            ServletHelper.AccessContext ctx) throws IOException {
        
        // Everything is read into memory first, because headers must be set on the response before
        // any body text is written.
        ByteArrayOutputStream fullOutput = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = phpOutput.read(buffer)) != -1) {
            fullOutput.write(buffer, 0, bytesRead);
        }
        // ISO-8859-1 maps each byte to one char, so a body that is not HTML can be written back
        // byte for byte.
        String output = fullOutput.toString(StandardCharsets.ISO_8859_1.name());
        
        // Look for the header/body separator
        // Handle both \n\n and \r\n\r\n
        int headerEndPos = output.indexOf("\r\n\r\n");
        
        // Fall back to the LF separator
        if (headerEndPos == -1) {
            // LF-only output has no CRLF separator, so the blank line is searched for as "\n\n".
            headerEndPos = output.indexOf("\n\n");
        }
        
        // Requires a position above 0, so output that starts with the separator (an empty header
        // block) goes to the no-headers branch.
        if (headerEndPos > 0) {
            // Parse headers
            String headersPart = output.substring(0, headerEndPos);
            // Skips 4 or 2 characters depending on the separator found. For "Status:
            // 404\r\n\r\n<html>" the separator is at 11, and the body starts at 15.
            String body = output.substring(headerEndPos + (output.charAt(headerEndPos) == '\r' ? 4 : 2));
            
            String[] headerLines = headersPart.split("\r\n|\n");
            String contentType = "text/html";  // default
            
            for (String headerLine : headerLines) {
                if (headerLine.trim().isEmpty()) continue;
                
                int colonPos = headerLine.indexOf(':');
                if (colonPos > 0) {
                    String headerName = headerLine.substring(0, colonPos).trim();
                    String headerValue = headerLine.substring(colonPos + 1).trim();
                    
                    if (headerName.equalsIgnoreCase("Status")) {
                        // "404 Not Found" sets 404; a non-numeric code sets 200.
                        String[] parts = headerValue.split(" ");
                        if (parts.length > 0) {
                            try {
                                response.setStatus(Integer.parseInt(parts[0]));
                            } catch (NumberFormatException e) {
                                response.setStatus(200);
                            }
                        }
                    } 
                    else if (headerName.equalsIgnoreCase("Content-Type")) {
                        contentType = headerValue;
                        response.setContentType(contentType);
                    } 
                    else {
                        // setHeader replaces an earlier value of the same name, so a repeated
                        // header keeps its last value.
                        response.setHeader(headerName, headerValue);
                    }
                }
            }
            
            // Now process the body (the actual HTML content)
            if (contentType.contains("text/html")) {
                body = new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                // Inject meta tags for HTML content
                body = ServletHelper.injectMetaTags(body, ctx);
                
                // Also inject base tag if needed
                if (ctx.aliasBasePath != null && !ctx.aliasBasePath.isEmpty() && 
                    !body.matches("(?is).*<base\\s+[^>]*>.*")) {
                    String baseTag = "<base href=\"" + ctx.aliasBasePath + "\">";
                    // The base tag goes right after the first case-insensitive "<head>"; without
                    // one, the body is unchanged.
                    body = body.replaceFirst("(?i)<head>", "<head>" + baseTag);
                    System.out.println("✅ Injected base tag: " + baseTag + " into response");
                }
                
                // Write only the body to the client
                response.getWriter().write(body);
            } else {
                response.getOutputStream().write(body.getBytes(StandardCharsets.ISO_8859_1));
            }
            
        } else {
            // No headers found: write the whole output
            String contentType = response.getContentType();
            if (contentType == null) {
                contentType = "text/html";
            }
            
            output = new String(output.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            if (contentType.contains("text/html")) {
                output = ServletHelper.injectMetaTags(output, ctx);
                
                // Also inject base tag
                if (ctx.aliasBasePath != null && !ctx.aliasBasePath.isEmpty() && 
                    !output.matches("(?is).*<base\\s+[^>]*>.*")) {
                    String baseTag = "<base href=\"" + ctx.aliasBasePath + "\">";
                    output = output.replaceFirst("(?i)<head>", "<head>" + baseTag);
                    System.out.println("✅ Injected base tag: " + baseTag + " into response");
                }
            }
            
            response.getWriter().write(output);
        }
        
        // Flushes so the client receives the body even when the caller writes nothing further.
        response.flushBuffer();
    }
}
