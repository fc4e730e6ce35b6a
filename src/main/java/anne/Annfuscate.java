package anne;

import anne.utils.CDEBUG;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies two source trees into their _fu counterparts, rewrites package prefixes, gives collected
 * class and method names random identifiers, strips comments, and writes the name maps to
 * anfuscate_maps.txt.
 */
public class Annfuscate {

    static String srcPath = "src/main/java/anne";
    static String srcPath2 = "src/main/java/brs";
    static String destPath = "src/main/java/anne_fu";
    static String destPath2 = "src/main/java/brs_fu";

    private HashMap<String, String> classMap = new HashMap<>();
    private List<Map.Entry<String, String>> _sorted_classMap = null;

    private HashMap<String, String> functionMap = new HashMap<>();
    private List<Map.Entry<String, String>> _sorted_functionMap = null;

    private HashMap<String, String> variableMap = new HashMap<>();
    private ArrayList<String> replacement_symbols = new ArrayList<>();
    private ArrayList<Path> dirs = new ArrayList<>();

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final int DIGIT_COUNT = 8;


    private ArrayList<String> skip_folders = new ArrayList<>();
    private ArrayList<String> skip_classes = new ArrayList<>();
    private ArrayList<String> function_skips = new ArrayList<>();

    public static void main(String[] args) {

        // Exactly four arguments replace all four paths, in the order src, dest, src2, dest2. Any
        // other count keeps the defaults.
        if (args.length == 4) {
            srcPath = args[0];
            System.out.println(srcPath);
            destPath = args[1];
            System.out.println(destPath);
            srcPath2 = args[2];
            System.out.println(srcPath2);
            destPath2 = args[3];
            System.out.println(destPath2);
        }


        Annfuscate AF = new Annfuscate();
        // The destination trees are cleared before copying, so files from an earlier run cannot
        // leak into the maps or the output.
        AF.deleteAllContents(destPath);
        AF.deleteAllContents(destPath2);
        try {
            Files.createDirectories(Paths.get(destPath2));
            Files.createDirectories(Paths.get(destPath));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The skip lists must be filled before copyFiles, because copy and copy2 read them while
        // the files are copied. A folder matches when it equals any path segment exactly.
        AF.skip_folders.add("db");
        AF.skip_folders.add("crypto");
        AF.skip_folders.add("brs");
        AF.skip_folders.add("debug");
        AF.skip_folders.add("http");
        AF.skip_folders.add("net");
        AF.skip_folders.add("tx");
        AF.skip_folders.add("migration");
        AF.skip_folders.add("sql");
        AF.skip_folders.add("cache");
        AF.skip_folders.add("props");
        AF.skip_folders.add("exceptions");
        AF.skip_folders.add("tables");
        AF.skip_folders.add("records");
        AF.skip_folders.add("neurons");
        AF.skip_folders.add("gui");



        //for class  renaming filter
        AF.skip_classes.add("Block");
        // A class listed here keeps its name. The match is exact and case-sensitive against the
        // extracted class name.
        AF.skip_classes.add("Neuron");
        AF.skip_classes.add("ANNE");

        AF.skip_classes.add("Annode");
        AF.skip_classes.add("Launcher");

        AF.skip_classes.add("List");
        AF.skip_classes.add("ArrayList");
        AF.skip_classes.add("IOException");
        AF.skip_classes.add("Exception");
        AF.skip_classes.add("AnneException");
        AF.skip_classes.add("ANNETheme");

        AF.skip_classes.add("CDEBUG");
        AF.skip_classes.add("JsonHelper");
        AF.skip_classes.add("JSON");
        AF.skip_classes.add("APIMaker");
        AF.skip_classes.add("thefix");
        AF.skip_classes.add("FIXER");
        AF.skip_classes.add("Parameters");
        AF.skip_classes.add("English");
        AF.skip_classes.add("LanguageCircuit");
        AF.skip_classes.add("EarlyConcepts");
        AF.skip_classes.add("LanguagesLoader");
        AF.skip_classes.add("LocationsLoader");
        AF.skip_classes.add("Politician");
        AF.skip_classes.add("USGovLoader");
        AF.skip_classes.add("DefaultNeuronLoad");
        AF.skip_classes.add("JTables");
        AF.skip_classes.add("MetaSelfIPAnalysis");
        AF.skip_classes.add("MSGCACHE");
        AF.skip_classes.add("MSGJO");
        AF.skip_classes.add("ANNEGUI");
        AF.skip_classes.add("CustomLogFormatter");
        AF.skip_classes.add("FileHandler");
        AF.skip_classes.add("FileHandler1");
        AF.skip_classes.add("FileHandler2");
        AF.skip_classes.add("FileHandler3");
        AF.skip_classes.add("FileHandler4");
        AF.skip_classes.add("FileHandler5");
        AF.skip_classes.add("FileHandler6");
        AF.skip_classes.add("FileHandler7");
        AF.skip_classes.add("FileHandler8");

        //for general obfuscation
        AF.function_skips.add("main");
        AF.function_skips.add("Main");
        AF.function_skips.add("destroy");
        AF.function_skips.add("add");
        AF.function_skips.add("setName");

        // Order matters: copying fills the maps, sortMaps fixes the replacement order,
        // replaceNames uses it, and minifying runs last on the renamed files.
        AF.copyFiles();
        System.out.println("test");
        AF.sortMaps();
        AF.replaceNames();


        try {
            AF.minifyInDirectory(destPath);
            AF.minifyInDirectory(destPath2);
        } catch (IOException e) {
            System.err.println("An error occurred while processing files: " + e.getMessage());
        }


        // The file is written to the working directory from the sorted lists, so entries appear
        // longest key first.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter("anfuscate_maps.txt"))) {


            writer.write("Class Map:\n");
            for (Map.Entry<String, String> entry : AF._sorted_classMap) {
                writer.write(entry.getKey() + ": " + entry.getValue() + "\n");
            }

            writer.write("\nFunction Map:\n");
            for (Map.Entry<String, String> entry : AF._sorted_functionMap) {
                writer.write(entry.getKey() + ": " + entry.getValue() + "\n");
            }


        } catch (IOException e) {
            e.printStackTrace();
        }


        CDEBUG.printf(CDEBUG.CYAN, "***************** DONE *****************");
    }


    /**
     * Longest keys come first so a longer name is replaced before a shorter name it contains can
     * rewrite part of it, e.g. "loadBlockCache" before "loadBlock". Equal lengths fall back to
     * string order, so runs over the same maps give the same order.
     */
    public void sortMaps() {
        // Convert classMap HashMap to a list of entries
        _sorted_classMap = new ArrayList<>(this.classMap.entrySet());
        // Sort the list based on the length of the keys
        _sorted_classMap.sort((entry1, entry2) -> {
            int lengthComparison = Integer.compare(entry2.getKey().length(), entry1.getKey().length());
            // If the lengths are the same, compare the keys as regular strings
            return lengthComparison != 0 ? lengthComparison : entry1.getKey().compareTo(entry2.getKey());
        });

        // Convert functionMap HashMap to a list of entries
        _sorted_functionMap = new ArrayList<>(this.functionMap.entrySet());
        // Sort the list based on the length of the keys
        _sorted_functionMap.sort((entry1, entry2) -> {
            int lengthComparison = Integer.compare(entry2.getKey().length(), entry1.getKey().length());
            // If the lengths are the same, compare the keys as regular strings
            return lengthComparison != 0 ? lengthComparison : entry1.getKey().compareTo(entry2.getKey());
        });
    }


    /**
     * Result is code + "_" + one letter + 8 digits, e.g. "C_k03918274", which is 11 characters for
     * a one-character code. A new name is redrawn while it is already in replacement_symbols.
     * Generated names hold only letters, digits and "_", so they are safe as regex replacement
     * strings.
     */
    public String __RAND_NAME_GEN(String code) {
        Random random = new Random();
        StringBuilder nameBuilder = new StringBuilder();

        // Ensure the character after the prefix is a letter
        char randomLetter = LETTERS.charAt(random.nextInt(LETTERS.length()));
        nameBuilder.append(code + "_" + randomLetter);

        // Append DIGIT_COUNT random digits
        for (int i = 0; i < DIGIT_COUNT; i++) {
            int randomDigit = random.nextInt(10); // Digits 0-9
            nameBuilder.append(randomDigit);
        }

        // Check if the generated name is already in the list of replacement symbols
        if ( this.replacement_symbols.indexOf(nameBuilder.toString()) != -1 ) {
            // Recursively generate a new name if this one is already in use
            return __RAND_NAME_GEN(code);
        }

        // Return the generated name
        return nameBuilder.toString();
    }

    /**
     * Each tree is processed longest file name first. Directories are only collected here and
     * renamed after both trees are done, because renaming a folder earlier would break the paths
     * of files still waiting in the list.
     */
    public void replaceNames() {
        ArrayList<Path> sortedPaths = new ArrayList<>();

        // dirs will go last
        try {
            Files.walk(Paths.get(destPath))
                    .forEach(sortedPaths::add);

            // Sort paths by filename length in descending order
            sortedPaths.sort(Comparator.comparingInt(path -> -path.getFileName().toString().length()));

        } catch (IOException e) {
            System.err.println("An error occurred while processing files: " + e.getMessage());
        }

        for (Path pat : sortedPaths) {
            replaceNames(pat);
        }

        sortedPaths = new ArrayList<>();
        try {
            Files.walk(Paths.get(destPath2))
                    .forEach(sortedPaths::add);

            // Sort paths by filename length in descending order
            sortedPaths.sort(Comparator.comparingInt(path -> -path.getFileName().toString().length()));

        } catch (IOException e) {
            System.err.println("An error occurred while processing files: " + e.getMessage());
        }

        for (Path pat : sortedPaths) {
            replaceNames(pat);
        }




        // dirs will go last
        for (Path dir : this.dirs) {
            this.replaceDir(dir);
        }

    }

    /**
     * Only a directory whose name is a classMap key is renamed.
     */
    private void replaceDir(Path source) {
        if (Files.isDirectory(source)) {
            this.replaceFolderName(source);
        }
    }




    /**
     * Directories are only recorded here. A file is renamed first and then read from its new path.
     */
    private void replaceNames(Path source) {

        // dir found - add to list
        if (Files.isDirectory(source)) {
            this.dirs.add(source);
            return;
        }

        String content;
        CDEBUG.printf2(CDEBUG.CYAN, "*** REPLACEMENTS IN ***", CDEBUG.YELLOW, source.getFileName().toString());

        // rename files that match class filename
        source = this.replaceFileName(source);


        try {
            content = new String(Files.readAllBytes(source));

            // Only the function map is applied here. Class names reach content through it, because
            // modifyFile adds each class to both maps.
            for (Map.Entry<String, String> entry : _sorted_functionMap) {
                String oldName = entry.getKey();
                // Keys under 6 characters are never substituted in content, which keeps short
                // common words out of the rewrite.
                if (oldName.length()<6) continue;
                String newName = entry.getValue();
                content = this.replacers(source.toString(), content, oldName, newName);
            }

            Files.write(source, content.getBytes(StandardCharsets.UTF_8));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The passes go from narrow to broad: type declarations, imports, method definitions, calls,
     * and finally any whole-word occurrence. oldName is placed into the regex unescaped, which
     * holds as long as keys are plain identifiers.
     */
    public String replacers(String source, String content, String oldName, String newName) {
        // Regex for class definitions and implementations (class Blah Blah implements Interface)
        String classDefinitionAndImplementationRegex = "\\b(?:public|protected|private|abstract|final|class)\\s+(" + oldName + "\\b)(?=\\s*(?:implements\\s+|extends\\s+|\\{))";

        Pattern classDefPattern = Pattern.compile(classDefinitionAndImplementationRegex);
        Matcher classDefMatcher = classDefPattern.matcher(content);
        content = classDefMatcher.replaceAll(matcher -> {
            String matched = matcher.group();
            // replace() swaps every occurrence of oldName inside the matched text, not only the
            // captured name.
            return matched.replace(oldName, newName);
        });

        // Handle interface definitions
        String interfaceDefinitionRegex = "\\b(?:public|protected|private|abstract|interface)\\s+" + oldName + "\\s*\\{";
        Pattern interfaceDefPattern = Pattern.compile(interfaceDefinitionRegex);
        Matcher interfaceDefMatcher = interfaceDefPattern.matcher(content);
        content = interfaceDefMatcher.replaceAll(matcher -> {
            String matched = matcher.group();
            return matched.replace(oldName, newName);
        });

        // Regex for imports (import anne.Blah)
        String importStatementRegex = "import\\s+\\w+(?:\\.\\w+)*\\." + oldName + ";";
        Pattern importPattern = Pattern.compile(importStatementRegex);
        Matcher importMatcher = importPattern.matcher(content);
        content = importMatcher.replaceAll(matcher -> {
            String matched = matcher.group();
            return matched.replace(oldName, newName);
        });

        // Regex for function definitions (public void smeFIunc(<params>))
        String functionDefinitionRegex = "\\b(?:public|protected|private|static|final|void|\\w+\\s+)+\\b" + oldName + "\\b\\s*\\(";
        Pattern functionDefPattern = Pattern.compile(functionDefinitionRegex);
        Matcher functionDefMatcher = functionDefPattern.matcher(content);
        content = functionDefMatcher.replaceAll(matcher -> {
            String matched = matcher.group();
            return matched.replace(oldName, newName);
        });

        // Regex for function/method calls (smeFunc(<params>);)
        String functionCallRegex = "\\b" + oldName + "\\b\\s*\\(";
        Pattern functionCallPattern = Pattern.compile(functionCallRegex);
        Matcher functionCallMatcher = functionCallPattern.matcher(content);
        content = functionCallMatcher.replaceAll(matcher -> {
            String matched = matcher.group();
            return matched.replace(oldName, newName);
        });


        String regex2 = "(?<![a-zA-Z0-9])(?<!class\\s)(?<!\\w)(?:(?<!\")" + oldName + "(?=\\.|\\s|$))(?![^\"]*\"|[^\"]*$)";
        content = content.replaceAll(regex2, newName);
        content = content.replaceAll("(?<![a-zA-Z0-9])(?<!class\\s)" + oldName + "(?<![a-zA-Z0-9])", newName);
        // This last pass also rewrites whole-word hits inside string literals and comments.
        content = content.replaceAll("\\b" + oldName + "\\b", newName);
        return content;
    }


    public void replaceFolderName(Path source) {

        String fn = source.getFileName().toString();
        String cn = fn.replace(".java", "");
        if ( this.classMap.containsKey(cn) ) {
            String newName = this.classMap.get(cn);
            Path newPath = source.getParent().resolve(newName);
            try {
                Files.move(source, newPath);
                CDEBUG.printf2(CDEBUG.CYAN, "Folder renamed", CDEBUG.YELLOW, fn + "-> " + newName);

            } catch (Exception e) {
                System.err.println("Error renaming folder: " + e.getMessage());
            }

        }
    }

    /**
     * Names under 6 characters and names not in classMap keep their file. When the name is also in
     * functionMap, that value wins and is written back to classMap, so the file name and the
     * rewritten content agree. Returns the new path on success, otherwise the original one.
     */
    public Path replaceFileName(Path source) {

        String fn = source.getFileName().toString();
        String cn = fn.replace(".java", "");
        if ( cn.length() < 6 ) return source;
        if ( this.classMap.containsKey(cn) ) {
            String newName = this.classMap.get(cn) + ".java";
            if ( this.functionMap.containsKey(cn) ) {
                // update classmap to it matches
                this.classMap.put(cn, this.functionMap.get(cn));
                newName = this.functionMap.get(cn) + ".java";
            }
            Path newPath = source.getParent().resolve(newName);
            try {
                Files.move(source, newPath);
                CDEBUG.printf2(CDEBUG.CYAN, "File renamed", CDEBUG.YELLOW, fn + " -> " + newName);
                return newPath;
            } catch (Exception e) {
                System.err.println("Error renaming: " + e.getMessage());
            }
        }
        return source;
    }

    /**
     * Paths are sorted in reverse string order, so a child, whose path extends its parent's, is
     * deleted before the parent. The root is deleted too, which is why main recreates it. A
     * missing directory only prints a message.
     */
    public void deleteAllContents(String dirPath) {
        try {
            Files.walk(Paths.get(dirPath))
                    .sorted((path1, path2) -> path2.compareTo(path1)) // Sort in reverse order to delete files before directories
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                            System.out.println("Deleted: " + path);
                        } catch (IOException e) {
                            System.err.println("Failed to delete " + path + ": " + e.getMessage());
                        }
                    });
        } catch (IOException e) {
            System.err.println("An error occurred while processing files: " + e.getMessage());
        }
    }

    /**
     * bTOP is reset before the second walk, because Files.walk yields the root first and that
     * first path must map to the destination root itself, not to a relative path.
     */
    public void copyFiles() {
        try {
            Files.walk(Paths.get(srcPath))
                    .forEach(this::copy);
        } catch (IOException e) {
            System.err.println("An error occurred while processing files: " + e.getMessage());
        }

        bTOP = true;
        try {
            Files.walk(Paths.get(srcPath2))
                    .forEach(this::copy2);
        } catch (IOException e) {
            System.err.println("An error occurred while processing files: " + e.getMessage());
        }
    }

    /**
     * Shared flag between copy and copy2. It is true only until the first path of a walk has been
     * handled.
     */
    public static Boolean bTOP = true;

    private void copy(Path source) {
        // Determine the destination path
        Path destination = Paths.get(destPath);

        // Append the relative path of the source file to the destination path

        if (bTOP == false) {
            // This needs each walked path to start with exactly the srcPath string. For example
            // "src/main/java/anne/utils/X.java" leaves "/utils/X.java", which is joined under
            // destPath. A trailing separator in srcPath would cut one character too many.
            destination = Paths.get(destination.toString(), source.toString().substring(srcPath.length()));
        }

        bTOP = false;

        // does path have the parent dir skip_folders ?
        Boolean bDOINGSKIPFOLDER = false;



        try {
            if (Files.isDirectory(source)) {
                // If it's a directory, create the corresponding directory in the destination
                Files.createDirectories(destination);

                System.out.println("Created directory: " + destination + " last folder:" + destination );
            } else {

                // don't copy self
                if ( destination.getFileName().toString().equals("Annfuscate.java") ) {
                    return;
                }

                // skip the clean variant as well
                if ( destination.getFileName().toString().equals("Annfuscate_clean.java") ) {
                    return;
                }

                try {
                    // If it's a file, copy it to the destination
                    List<String> lines = Files.readAllLines(source, StandardCharsets.UTF_8);
                    Files.write(destination, lines, StandardCharsets.UTF_8);

                } catch ( IOException e) {
                    e.printStackTrace();
                }

                if ( bDOINGSKIPFOLDER == false ) {
                    // The check runs on the whole source path, srcPath included, so with the
                    // default srcPath2 "src/main/java/brs" every file of the second tree matches
                    // "brs" and only gets its package and import rewrite.
                    bDOINGSKIPFOLDER = isInPath(source, this.skip_folders);

                }

                this.modifyFile(destination.toFile(), bDOINGSKIPFOLDER);

                System.out.println("Copied file: " + source + " to " + destination);
            }
        } catch (IOException e) {
            System.err.println("Failed to copy: " + source + " due to: " + e.getMessage());
        }
    }

    /**
     * Same steps as copy for the second tree, using srcPath2 and destPath2 and without the
     * self-skip.
     */
    private void copy2(Path source) {
        // Determine the destination path
        Path destination = Paths.get(destPath2);

        // Append the relative path of the source file to the destination path

        if (bTOP == false) {
            destination = Paths.get(destination.toString(), source.toString().substring(srcPath2.length()));
        }

        bTOP = false;

        // does path have the parent dir skip_folders ?
        Boolean bDOINGSKIPFOLDER = false;


        try {
            if (Files.isDirectory(source)) {
                // If it's a directory, create the corresponding directory in the destination
                Files.createDirectories(destination);

                System.out.println("Created directory: " + destination + " solo name:" + destination );
            } else {


                try {
                    // If it's a file, copy it to the destination
                    List<String> lines = Files.readAllLines(source, StandardCharsets.UTF_8);
                    Files.write(destination, lines, StandardCharsets.UTF_8);

                } catch ( IOException e) {
                    e.printStackTrace();
                }

                if ( bDOINGSKIPFOLDER == false ) {
                    bDOINGSKIPFOLDER = isInPath(source, this.skip_folders);

                }

                this.modifyFile(destination.toFile(), bDOINGSKIPFOLDER);

                System.out.println("Copied file: " + source + " to " + destination);
            }
        } catch (IOException e) {
            System.err.println("Failed to copy: " + source + " due to: " + e.getMessage());
        }
    }


    public Boolean isInPath(Path source, ArrayList<String> skips) {
        int numberOfParts = source.getNameCount();
        for (int i = 0; i < numberOfParts; i++) {
            String part = source.getName(i).toString();
            if (this.skip_folders.contains(part)) {
                CDEBUG.printf2(CDEBUG.RED, "skip folder " + part , CDEBUG.GREEN, "at path: " + source);
                return true;
            }
        }
        return false;

    }


    /**
     * Every file gets its package and import prefixes rewritten. Name collection only runs for
     * files outside skip folders, whose class is not skipped and has a name.
     */
    private void modifyFile(File file, Boolean bSKIPFOUND) {
        // conduct package rename


        try {
            String content = new String(Files.readAllBytes(file.toPath()));


            String packagePattern = "package\\s+anne";
            String importPattern = "import\\s+anne\\.";

            String packagePattern2 = "package\\s+brs";
            String importPattern2 = "import\\s+brs\\.";

            String importPattern3 ="import\\s+static\\s+anne\\.";
            String importPattern4 = "import\\s+static\\s+brs\\.";



            String inneranne = "anne\\.";
            String innerBrs = "brs\\.";

            // Package and import forms are rewritten before the bare "anne." and "brs." passes
            // below.
            String updatedCode = content.replaceAll(packagePattern, "package anne_fu")
                                        .replaceAll(importPattern, "import anne_fu.")
                                        .replaceAll(packagePattern2, "package brs_fu")
                                        .replaceAll(importPattern2, "import brs_fu.")
                                        .replaceAll(importPattern3, "import static anne_fu.")
                                        .replaceAll(importPattern4, "import static brs_fu.")
                                        .replaceAll("brs.Transaction", "brs_fu.Transaction")
                                        .replaceAll("brs.TransactionType", "brs_fu.TransactionType")
                                        .replaceAll("brs.Attachment", "brs_fu.Attachment")
                                        .replaceAll("anne.Block", "anne_fu.Block");

            // These lookarounds only exclude a reference that touches a double quote, e.g. the
            // start of "anne.Foo" inside a literal. "anne_fu." from the earlier passes does not
            // match, because an underscore, not a dot, follows "anne".
            String regexAnne = "(?<!\")" + inneranne + "(?!\")";
            String regexBrs = "(?<!\")" + innerBrs + "(?!\")";

            String updatedContent = replaceNonLiteralVarRefs(updatedCode, regexAnne, "anne_fu.");

                                        updatedContent = updatedContent.replaceAll(regexBrs, "brs_fu.");

            Files.write(file.toPath(), updatedContent.getBytes());

            if ( bSKIPFOUND ) {
                CDEBUG.printf2(CDEBUG.CYAN, "Modified: " + file.getName(), CDEBUG.YELLOW, " (skipping hashmappings) ");
                return;
            } else {
                CDEBUG.printf2(CDEBUG.CYAN, "Modified: " + file.getName(), CDEBUG.GREEN, " (DOING hashmappings) ");
            }

            // conduct class/function rename

            Boolean bSKIP = false;
            try {
                // Read all lines from the file
                List<String> lines = Files.readAllLines(file.toPath());

                // Find the class name
                String className = this.extractClassName(lines);

                if ( this.skip_classes.contains(className ) ) {
                    CDEBUG.printf2(CDEBUG.CYAN, "skip dupe classname", CDEBUG.YELLOW, className);
                    bSKIP = true;
                }

                // A class whose name contains "ANNE" returns before any name collection, whether
                // or not it is listed in skip_classes.
                if (className != null && className.contains("ANNE")) {
                    System.out.println("skip ANNE classes");
                    return;
                }

                if ( !bSKIP ) {


                    String fileName = file.getName().toString();

                    if (className == null) {
                        Boolean imp = false;
                        if (updatedCode.indexOf("public interface") != -1) {
                            imp = true;
                        }

                        if (imp) {
                            CDEBUG.printf(CDEBUG.RED, "no classname in INTERFACE " + fileName);
                            return;
                        }
                        CDEBUG.printf(CDEBUG.RED, "no classname in " + fileName);
                        return;
                    }



                    // A short class name still gets a classMap entry but returns before any
                    // functionMap entry or method scan. Its references are never rewritten, and
                    // replaceFileName keeps its file name.
                    if ( className.length() < 6 ) {
                        CDEBUG.printf2(CDEBUG.RED, "class name too short ", CDEBUG.YELLOW, className);
                    }

                    // Generate a random name for the class and store it in the map
                    if ( !this.classMap.containsKey(className) && !this.functionMap.containsKey(className) ) {
                        String newClassName = this.__RAND_NAME_GEN("C");
                        this.classMap.put(className, newClassName);



                        // patch for constructors
                        if ( className.length() < 6 ) {
                            System.out.println("WTH!!! " + className);
                            return;
                        } else {
                            this.functionMap.put(className, newClassName);

                        }

                    }


                    // Find and store function names
                    for (String line : lines) {
                        this.extractFunctionNames(line);
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }



        } catch (IOException e) {
            System.err.println("Error processing file: " + file.getName());
            e.printStackTrace();
        }
    }

    /**
     * Same effect as replaceAll. The replacement is read by appendReplacement, so it must not hold
     * "$" or "\"; "anne_fu." holds neither.
     */
    private static String replaceNonLiteralVarRefs(String content, String regex, String replacement) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);

        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, replacement);
        }
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Quoted spans are copied unchanged and other runs are rewritten. Whitespace is never matched,
     * so it does not appear in the result.
     */
    public static String replaceOutsideStringLiterals(String content, String inneranne, String replacementAnne, String innerBrs, String replacementBrs) {
        StringBuilder result = new StringBuilder();

        // Pattern to match string literals enclosed in double quotes or any other text that is not inside quotes
        Pattern pattern = Pattern.compile("\"([^\"]*)\"|([^\"\\s]+)");
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            if (matcher.group(1) != null) {
                // Group 1 contains the content inside double quotes (a string literal)
                result.append(matcher.group(0));
            } else {
                // Group 2 contains other text (e.g., variable names, keywords)
                String codeSegment = matcher.group(2);
                codeSegment = codeSegment.replaceAll(inneranne, replacementAnne)
                        .replaceAll(innerBrs, replacementBrs);
                result.append(codeSegment);
            }
        }

        return result.toString();
    }


    private String extractClassName(List<String> lines) {
        Pattern classPattern = Pattern.compile("(?<![\"'/])\\b(?:public|private|protected|static)?\\s*class\\s+(\\w+)");
        boolean inComment = false;
        boolean inString = false;

        for (String line : lines) {
            // Handle multi-line comments
            if (line.contains("/*")) {
                inComment = true;
            }
            if (line.contains("*/")) {
                inComment = false;
                continue;
            }

            // Handle string literals (simplified, does not handle escaped quotes)
            for (char c : line.toCharArray()) {
                if (c == '"') {
                    inString = !inString;
                }
            }

            // Only process lines not within comments or strings
            if (!inComment && !inString) {
                Matcher matcher = classPattern.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        return null;
    }

    /**
     * Group 2 is a word before "(" that follows another word and whitespace, e.g. "new
     * BlockchainProcessor(" gives "BlockchainProcessor". Only names of 10 or more characters that
     * are already keys get remapped. Each hit draws a fresh F_ name into both maps, replacing any
     * earlier value, so the last hit wins.
     */
    private void extractFunctionNames(String line) {
        Pattern functionPattern = Pattern.compile("([\\w\\s]+)\\s+(\\w+)\\s*\\(");

        Matcher matcher = functionPattern.matcher(line);

        while (matcher.find()) {
            matcher.group(1);
            String functionName = matcher.group(2);

            if ( this.function_skips.indexOf(functionName) != -1 ) continue;

            if ( functionName.length() < 10 ) continue;

            if ( this.classMap.containsKey(functionName) || this.functionMap.containsKey(functionName)  ) {
                String randomName = this.__RAND_NAME_GEN("F");
                if ( functionName.length() < 6 ) {
                    System.out.println("WTH!!! " + functionName);
                    return;
                }
                this.functionMap.put(functionName, randomName);
                this.classMap.put(functionName,randomName);
            }

        }
    }

    /**
     * variableMap is keyed by file name, so each match replaces the previous one and only the last
     * variable per file stays.
     */
    private void extractVariableNames(String line, String className, String fileName) {
        Pattern variablePattern = Pattern.compile("(\\w+)\\s+(\\w+)(\\s*=|;)");
        Matcher matcher = variablePattern.matcher(line);

        while (matcher.find()) {
            matcher.group(1);
            String variableName = matcher.group(2);
            this.variableMap.put(fileName, variableName);
        }
    }




    private static String findClassName(String fileName) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(fileName));

        String line;
        while ((line = reader.readLine()) != null) {
            if (line.matches(".*\\bclass\\s+\\w+.*")) {
                // Find and print out the class name.
                Pattern pattern = Pattern.compile("\\bclass\\s+(\\w+)");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }

        reader.close();
        return null; // Returning null if the class name was not found in the file.
    }

    private ArrayList<String> findMethodNames(String fileName) throws IOException {
        ArrayList<String> methodNames = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(fileName));

        String line;
        while ((line = reader.readLine()) != null) {
            if (line.matches(".*\\b(?:public|protected|private|static|final|synchronized|native|abstract|default)?\\s*\\w+(?:<.*>)?\\s+\\w+\\s*\\(.*\\).*")) {
                Pattern pattern = Pattern.compile("\\b(?:public|protected|private|static|final|synchronized|native|abstract|default)?\\s*(\\w+(?:<.*>)?)\\s+(\\w+)\\s*\\(.*\\)");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    methodNames.add(matcher.group(2));
                }
            }
        }

        reader.close();
        return methodNames;
    }

    private List<String> findVariableNames(String fileName) throws IOException {
        List<String> variableNames = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(fileName));

        String line;
        while ((line = reader.readLine()) != null) {
            Pattern pattern = Pattern.compile("\\b(?:int|float|double|char|String|boolean|long|short|byte|var|Long)\\s+(\\w+)");
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                variableNames.add(matcher.group(1));
            }
        }

        reader.close();
        return variableNames;
    }

    /**
     * Content goes to a temp file first and is then moved over the original, so a failed write
     * leaves the original in place.
     */
    private void minifyFile(String fileName) throws IOException {
        // Read the contents of the file
        Path path = Paths.get(fileName);
        String content = new String(Files.readAllBytes(path));

        CDEBUG.printf2(CDEBUG.GREEN, "*** minifying file ***", CDEBUG.YELLOW, path.toString());

        // Remove comments from the content
        content = minify(content, fileName);

        // Write the cleaned content to a temporary file
        Path tempFile = Files.createTempFile("temp", null);
        Files.write(tempFile, content.getBytes());

        // Replace the original file with the cleaned file
        Files.move(tempFile, path, StandardCopyOption.REPLACE_EXISTING);
    }

    // Function to walk through a directory and process all .java files
    private void minifyInDirectory(String directoryPath) throws IOException {
        // Only regular files ending in ".java" are minified.
        Files.walk(Paths.get(directoryPath))
                .filter(Files::isRegularFile)
                .filter(file -> file.toString().endsWith(".java"))
                .forEach(file -> {
                    try {
                        this.minifyFile(file.toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
    }

    // remove comments
    private static String minify(String code, String fileName) {

        // EarlyConcepts is left untouched
        if ( fileName.contains("EarlyConcepts.java" ) ) return code;

        // Replace full-line comments and any indents (lines that contain only comments and whitespace)
        code = code.replaceAll("(?m)^[ \\t]*//.*$", "");

        // Remove only end-of-line comments that are preceded by white space but not preceded by any other text
        if ( fileName.contains("aesdebug.java")) {

        } else {
            code = code.replaceAll("(?m)(?<!\\S)//.*$", "");
        }

        // Remove actual multi-line comments (including a possible preceding indent)
        code = code.replaceAll("(?s)(^|\\s)/\\*.*?\\*/", "");

        // Trimming drops blank lines left at the start or end of the file by removed header
        // comments.
        return code.trim();
    }

    /**
     * Literals are swapped out for a placeholder before whitespace is collapsed, so their spacing
     * is not touched. The code must not itself contain the placeholder text.
     */
    public String extremeStrip(String code) {
        // The regex to match string literals within double quotes
        // version without escapes
        String stringLiteralPattern = "\"(.*?)\"";

        // The pattern to match string literals
        Pattern pattern = Pattern.compile(stringLiteralPattern);

        // String builder to reconstruct the code
        StringBuilder sb = new StringBuilder();

        // List to hold string literals
        List<String> stringLiterals = new ArrayList<>();

        // Matcher to find string literals
        Matcher matcher = pattern.matcher(code);

        // Temporary string to hold code without string literals
        while (matcher.find()) {
            // Add the string literal to the list
            stringLiterals.add(matcher.group(1));
            // Replace the string literal with a placeholder
            matcher.appendReplacement(sb, "BLAHBLAHPLACEHOLDER");
        }
        matcher.appendTail(sb);

        // Minify the code outside string literals
        String minified = sb.toString()
                .replaceAll("\\s*\\n\\s*", "\n") // Remove spaces around newlines
                .replaceAll("(?<!\")\\s+(?!\")", " "); // Replace multiple spaces with a single space not within quotes

        // Re-insert the string literals back into the code
        for (String literal : stringLiterals) {
            minified = minified.replace("BLAHBLAHPLACEHOLDER", literal);
        }

        return minified;
    }


}
