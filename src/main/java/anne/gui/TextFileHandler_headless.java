/*
 * Loads a key=value config file, which may be AES-encrypted under a key derived from a password,
 * lets callers edit single entries, and writes the whole text back encrypted. makeAndSaveKey must
 * run before readFile(), decryptFile or encryptAndWrite, because they read the derived key from
 * secret_key. Either read path fills stringConfigData. Each edit method splits that text into
 * lines, finds a line by key prefix, rebuilds it and passes the list to encryptAndWrite, which
 * overwrites the file at fullPath and refreshes stringConfigData. Edit methods return null on
 * success and a message string on failure.
 */
package anne.gui;

import anne.utils.CDEBUG;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the derived key, the target path and the last decoded text, so that one instance serves a
 * read followed by any number of edits.
 */
public class TextFileHandler_headless {
    private String confFolder = null;
    private String fileName = null;
    private char[] password = null;
    private PBEKeySpec spec = null;
    private SecretKeyFactory skf = null;
    private byte[] secret_key = null;
    /**
     * The salt is fixed, so the same password always derives the same key and a file written
     * earlier can be decrypted in a later run.
     */
    private byte[] salt = "salt".getBytes(); // Choose a salt
    private int iterations = 10000;
    /**
     * keyLength is in bits, so PBKDF2 yields 32 key bytes, which SecretKeySpec uses as an AES-256
     * key.
     */
    private int keyLength = 256;
    private String fullPath = null;
    /**
     * True only while stringConfigData holds text decoded from the file at fullPath.
     */
    public Boolean bREADY = false;
    // readFile(pw): the file was found encrypted, and it was read (decrypted or plain) with this pw
    public Boolean bENCRYPTED = false;
    /**
     * Set only by readFile(String), which sets bREADY to the same value.
     */
    public Boolean bVALID = false;
    /**
     * The decoded config text. Every edit method splits it, so a successful read must come first
     * or the split throws on null.
     */
    private String stringConfigData = null;

    public TextFileHandler_headless(String confFolder, String fileName) {
        this.confFolder = confFolder;
        this.fileName = fileName;
    }

    /**
     * Any read failure is turned into an InvalidKeySpecException, so when this method returns
     * normally the result is always true.
     */
    public Boolean decodeAndLoadFile(String pw) throws NoSuchAlgorithmException, InvalidKeySpecException {
        makeAndSaveKey(pw);
        fullPath = confFolder + "/" + fileName;
        readFile();
        if (!this.bREADY) {
            throw new InvalidKeySpecException("could not read " + fullPath + " with the pw given");
        }
        return this.bREADY;
    }

    /**
     * Derives the key with PBKDF2-HMAC-SHA256 over the fixed salt and 10000 iterations, and stores
     * the raw bytes for the cipher calls.
     */
    public void makeAndSaveKey(String pw) throws NoSuchAlgorithmException, InvalidKeySpecException {
        password = pw.toCharArray();
        spec = new PBEKeySpec(password, salt, iterations, keyLength);
        skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        secret_key = skf.generateSecret(spec).getEncoded();
    }

    /**
     * Needs fullPath and secret_key set beforehand. When reading or decrypting throws, bREADY
     * becomes false but stringConfigData keeps its earlier value.
     */
    public void readFile() {
        byte[] fileBytes;
        try {
            fileBytes = Files.readAllBytes(Paths.get(fullPath));
        } catch (IOException e) {
            e.printStackTrace();
            this.bREADY = false;
            return;
        }
        try {
            String decrypted = decryptFile(fileBytes);
            if (decrypted == null) {
                this.bREADY = false;
                stringConfigData = null;
            } else {
                this.bREADY = true;
                stringConfigData = decrypted;
            }
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException | IOException e) {
            e.printStackTrace();
            this.bREADY = false;
        }
    }

    // Reads the config with this pw: an encrypted file is decrypted, a plain text one (not yet
    // encrypted) is read as is with bENCRYPTED false. A wrong pw leaves bVALID false.
    public void readFile(String pw) {
        // Clear all state first, so every early return leaves the handler marked not ready and not
        // valid.
        this.bVALID = false;
        this.bENCRYPTED = false;
        this.bREADY = false;
        stringConfigData = null;
        fullPath = confFolder + "/" + fileName;
        byte[] fileBytes;
        try {
            // Derive the key before reading, so an encrypted file can be decrypted in the same
            // call.
            makeAndSaveKey(pw);
            fileBytes = Files.readAllBytes(Paths.get(fullPath));
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
            return;
        }
        // Try the bytes as plain UTF-8 first. A config that has not been encrypted yet is accepted
        // as is, and bENCRYPTED stays false.
        String plain = new String(fileBytes, StandardCharsets.UTF_8);
        if (isText(plain)) {
            stringConfigData = plain;
        } else {
            // Bytes that are not text are treated as ciphertext.
            this.bENCRYPTED = true;
            try {
                String decrypted = decryptFile(fileBytes);
                // With a wrong key doFinal usually throws on bad padding. When the padding happens
                // to check out, the output is not readable text, and isText rejects it.
                if (isText(decrypted)) {
                    stringConfigData = decrypted;
                }
            } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                    | BadPaddingException | IOException e) {
                CDEBUG.printf2(CDEBUG.RED, "ERROR", CDEBUG.YELLOW, "could not decrypt " + fullPath + " with the pw given");
            }
        }
        // For example, a wrong password on an encrypted file leaves stringConfigData null, so both
        // bVALID and bREADY end up false.
        this.bVALID = stringConfigData != null;
        this.bREADY = this.bVALID;
    }

    // a config file is text; encrypted bytes, or bytes decrypted with a wrong key, are not
    private boolean isText(String text) {
        // An empty string passes, so an empty file counts as a valid plain config.
        for (char c : text.toCharArray()) {
            // Java decoding puts U+FFFD in place of invalid UTF-8 sequences, so bytes that are not
            // UTF-8 fail this check. Control characters other than newline, carriage return and
            // tab also fail it.
            if (c == '\uFFFD' || (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t')) {
                return false;
            }
        }
        return true;
    }

    public String getText() {
        return stringConfigData;
    }

    public void encryptAndWrite(String text) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException {
        // Split into lines so the list overload can rejoin them. bENCRYPTED is only set when the
        // write did not throw.
        encryptAndWrite(List.of(text.split("\\n")));
        this.bENCRYPTED = true;
    }

    // saves a plain copy of the config (the -d option)
    public void writeDecrypted(String text, String folder, String name) {
        try {
            // Writes the text unencrypted to folder/name, replacing any file already there. Errors
            // are only printed, so the caller cannot tell whether the write succeeded.
            Files.write(Paths.get(folder, name), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String decryptFile(byte[] encryptedBytes) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IOException, IllegalBlockSizeException, BadPaddingException {

        // Must use the same transformation and key as encryptAndWrite, or files written by this
        // class will not decrypt.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec secretKey = new SecretKeySpec(secret_key, "AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        byte[] decryptedContent = cipher.doFinal(encryptedBytes);
        String decryptedText = new String(decryptedContent, StandardCharsets.UTF_8);

        return decryptedText;
    }

    /**
     * Each key removes at most one line, the first one starting with it. Listing a key twice, as
     * in ["a","a"], removes the first two lines that start with "a". The file is rewritten only if
     * at least one line was removed.
     */
    public String deleteKeys(List<String> keys) {
        try {
            String[] linesArray = this.stringConfigData.split("\\n");

            List<String> lines = new ArrayList<>(List.of(linesArray));
            boolean anyChanged = false;
            for (String key : keys) {
                String lineToEdit = findLine(lines, key);

                if (lineToEdit != null) {
                    // remove(Object) drops the first equal element, which is the same line
                    // findLine returned, because any equal line also starts with the key.
                    lines.remove(lineToEdit);
                    anyChanged = true;
                }
            }
            if (!anyChanged) {
                return "No matching keys found to delete";
            }
            encryptAndWrite(lines);
            return null;
        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return "file reading/writing error";
        }
    }

    public String replaceEntireKey(String newValue, String key) {
        try {
            String[] linesArray = this.stringConfigData.split("\\n");

            List<String> lines = new ArrayList<>(List.of(linesArray));

            String lineToEdit = findLine(lines, key);

            if (lineToEdit != null) {
                // Replaces the whole value. For example, key "nick" with newValue "a;b" becomes
                // "nick=a;b;".
                String newLine = key + "=" + newValue;
                // check that the add entry has a semicoln to terminate or add it
                if (!newLine.endsWith(";")) {
                    newLine = newLine + ";";
                }
                replaceLine(lines, lineToEdit, newLine);
                encryptAndWrite(lines);
                return null;
            } else {
                CDEBUG.printf2(CDEBUG.RED, "ERROR", CDEBUG.YELLOW, "No line found starting with: " + key);
                return "No line found starting with: " + key;
            }
        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return "file reading/writing error";
        }
    }

    public String addValue(String valueToAdd, String key, String nick) {
        try {
            String[] linesArray = this.stringConfigData.split("\\n");

            List<String> lines = new ArrayList<>(List.of(linesArray));

            String lineToEdit = findLine(lines, key);

            if (lineToEdit != null) {
                // For example, "nick=a; b;" is split at the first "=" into "nick" and "a; b;". The
                // value is trimmed and split on ";", and the trailing empty part is dropped,
                // giving [a, b]. Adding "c" then yields "nick=a;b;c;".
                ArrayList<String> parsedList = parseLine(lineToEdit, key);
                // the line holds no parsable value yet, start with an empty list
                if (parsedList == null) {
                    parsedList = new ArrayList<String>();
                }

                // Add the new value and rebuild the string across the list
                parsedList.add(valueToAdd);
                String newLine = key + "=" + listToString(parsedList);
                // check that the add entry has a semicoln to terminate or add it
                if (!newLine.endsWith(";")) {
                    newLine = newLine + ";";
                }
                replaceLine(lines, lineToEdit, newLine);
                encryptAndWrite(lines);
                return null;
            } else {
                CDEBUG.printf2(CDEBUG.RED, "ERROR", CDEBUG.YELLOW, "No line found starting with: " + key);
                return "No line found starting with: " + key;
            }
        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return "file reading/writing error";
        }
    }

    public String removeValue(String valueToRemove, String key) {
        try {
            String[] linesArray = this.stringConfigData.split("\\n");

            List<String> lines = new ArrayList<>(List.of(linesArray));

            String lineToEdit = findLine(lines, key);

            if (lineToEdit != null) {
                ArrayList<String> parsedList = parseLine(lineToEdit, key);
                // The match uses equals against the trimmed parts, so valueToRemove must match a
                // part exactly once surrounding spaces are ignored.
                if (parsedList == null || !parsedList.contains(valueToRemove)) {
                    CDEBUG.printf2(CDEBUG.RED, "ERROR", CDEBUG.YELLOW,
                            "No " + key + " of " + valueToRemove + " found to remove");
                    return "No " + key + " of " + valueToRemove + " found to remove";
                }
                // Removes only the first occurrence. If this empties the list, the line becomes
                // "key=;".
                parsedList.remove(valueToRemove);
                String newLine = key + "=" + listToString(parsedList);
                // check that the add entry has a semicoln to terminate or add it
                if (!newLine.endsWith(";")) {
                    newLine = newLine + ";";
                }
                replaceLine(lines, lineToEdit, newLine);
                encryptAndWrite(lines);
                return null;
            } else {
                CDEBUG.printf2(CDEBUG.RED, "ERROR", CDEBUG.YELLOW, "No line found starting with: " + key);
                return key + " was not found in your config";
            }
        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return "file reading/writing error";
        }
    }

    /**
     * Matches by prefix, so the key "port" would also match a line "portal=1". The first match in
     * list order wins.
     */
    public String findLine(List<String> lines, String prefix) {
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    public ArrayList<String> parseLine(String line, String key) {
        if (line != null && key != null) {
            String[] keypair = line.split("=", 2);
            // Returns null when the line has no "=", when the key does not appear in the part
            // before "=", or when the value is blank.
            if (keypair.length == 2 && keypair[0].indexOf(key) != -1 && !keypair[1].trim().isEmpty()) {
                String[] parts = keypair[1].trim().split(";");
                ArrayList<String> trimmedParts = new ArrayList<>();
                for (String part : parts) {
                    trimmedParts.add(part.trim());
                }
                return trimmedParts;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public String listToString(ArrayList<String> list) {
        return String.join(";", list);
    }

    public void replaceLine(List<String> lines, String oldLine, String newLine) {
        // indexOf compares with equals. If oldLine is not in the list, the list is left unchanged
        // and no error is raised.
        int index = lines.indexOf(oldLine);
        if (index != -1) {
            lines.set(index, newLine);
        }
    }

    public void encryptAndWrite(List<String> lines) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException {

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec secretKey = new SecretKeySpec(secret_key, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        StringBuilder stringBuilder = new StringBuilder();
        for (String line : lines) {
            stringBuilder.append(line).append("\n");
        }

        // trim drops the final newline added by the loop, and also any leading or trailing
        // whitespace of the whole text.
        String concatenatedString = stringBuilder.toString().trim();

        byte[] bytes = concatenatedString.getBytes(StandardCharsets.UTF_8);

        byte[] encryptedContent = cipher.doFinal(bytes);

        // Overwrites the file at fullPath completely with the new ciphertext.
        Files.write(Paths.get(fullPath), encryptedContent);
        // The cached text is updated only after the write succeeds, so the next edit builds on
        // what the file now holds.
        stringConfigData = concatenatedString;
    }

}
