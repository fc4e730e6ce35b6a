/*
 * Wraps a Swing JFileChooser and a set of static file helpers. They pick files, copy a chosen file
 * into a per-nid local-only folder and record it through LOCALRELONHELPER, zip and unzip archives,
 * and save JSON or CSV through a save dialog. A caller builds an instance, optionally narrows it
 * with limitToZips or a directory setter, and shows the dialog itself. It then passes the returned
 * result code to a launch or handle method, which reads fileChooser's selection. The
 * uploadFileToLocalOnly overloads share one path: fingerprint the source, reuse or create an
 * AnneFileNDE, copy to nid.extension in the nid's folder, then add relons.
 */
package anne.gui;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.AnnePeerStream.NeuronDataEntry;
import anne.utils.CDEBUG;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.LOCALRELONHELPER;

import brs.util.JSON;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

public class a2aFileChooser{

    public JFrame parentFrame = null;

    /**
     * Shared dialog, configured by the constructors and setters. After the caller has shown it,
     * the launch and handle methods consume its selection; the static save methods build their own
     * choosers instead.
     */
    public JFileChooser fileChooser;

    /**
     * Set by zipIt to the full path of the archive it wrote, so a caller can find the zip
     * afterwards; empty until then.
     */
    public String zipFilePath = "";

    /**
     * Filled only by the Path constructor, with the absolute string form of that path.
     * destinationPath holds the Path itself, which launchUploadPicker copies into.
     */
    public String destinationDirectory = "";
    public Path destinationPath = null;

    /**
     * Both constructors configure the chooser the same way: files and directories can both be
     * picked, the approve button reads Select, and the chooser uses the default FileSystemView.
     */
    public a2aFileChooser() {
        // Create a JFileChooser
        fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setApproveButtonText("Select");

        javax.swing.filechooser.FileSystemView newfsv = fileChooser.getFileSystemView();
        newfsv = javax.swing.filechooser.FileSystemView.getFileSystemView();
        fileChooser.setFileSystemView(newfsv);
    }
    /**
     * Same chooser setup as the no-argument constructor, plus defD as the copy target for
     * launchUploadPicker. defD must be non-null because its absolute path is taken at once.
     */
    public a2aFileChooser(Path defD) {
        // Create a JFileChooser
        fileChooser = new JFileChooser();
        destinationDirectory  = defD.toAbsolutePath().toString();
        destinationPath = defD;
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setApproveButtonText("Select");

        javax.swing.filechooser.FileSystemView newfsv = fileChooser.getFileSystemView();
        newfsv = javax.swing.filechooser.FileSystemView.getFileSystemView();
        fileChooser.setFileSystemView(newfsv);
    }
    /**
     * Points the chooser at the platform's default directory from FileSystemView, unlike
     * setCurrentDirectory, which takes an explicit path string.
     */
    public void setDefaultDirectory(){
        FileSystemView fileSystemView = FileSystemView.getFileSystemView();
        File defaultDirectory = fileSystemView.getDefaultDirectory();
        fileChooser.setCurrentDirectory(defaultDirectory);
    }
    public void setCurrentDirectory(String path){
        System.out.println("setting current directory to "+path);
        fileChooser.setCurrentDirectory(new File(path));
    }

    /**
     * Replaces the chooser's current filter with one that shows only .zip files. Because the
     * selection mode still allows directories, folders can still be picked.
     */
    public void limitToZips(){
        FileNameExtensionFilter filter = new FileNameExtensionFilter("ZIP files", "zip");
        fileChooser.setFileFilter(filter);
    }
    /**
     * Takes the result code from a dialog the caller has already shown on fileChooser. It returns
     * the selected File on approval, and null for cancel, error or any other code.
     */
    public File launchFileToSendPicker(int result) throws Exception {

    if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        System.out.println("Selected file: " + selectedFile.getAbsolutePath());
        return selectedFile;
        } else {
            System.out.println("No file selected.");
            return null;
        }
    }


    /**
     * Stores the approved selection through the two-argument uploadFileToLocalOnly with no
     * override name. It returns only the nid, dropping whether the file was new; null means the
     * dialog was not approved or the store failed.
     */
    public Long  handleUploadFilePickerResult(int result) throws Exception {
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }
            File selectedFile = fileChooser.getSelectedFile();
            longbool lb = uploadFileToLocalOnly(selectedFile,null);
            if (lb == null) {
                return null;
            }
            return lb.nid;

    }
  
    /**
     * Looks up a fingerprint in the local store via LOCALRELONHELPER; the upload methods treat a
     * non-null result as an already stored local file.
     */
    public static Long getLocalNidFromFinger(String finger){

        return LOCALRELONHELPER.getFileNidByFinger(finger);
    }
    /**
     * Same lookup against DBHelper instead of the local store; none of the upload methods here
     * call it.
     */
    public static Long getAnneNidFromFinger(String finger){
        return DBHelper.getFileNidByFinger(finger);
    }

    /**
     * Stores a file under a nid in the local-only space and returns that nid with a flag. The flag
     * is true when a copy was made, and false when both the fingerprint match and the stored copy
     * already exist. A failed copy returns null. An existing nid whose stored copy is missing is
     * copied again and reported as new.
     */
    public static longbool uploadFileToLocalOnly(File selectedFile, String override_name){
            String fileName = ""; 
            // The override changes both the recorded name and the extension used for the stored
            // copy, so the stored file takes its extension from the override rather than the
            // source.
            if (override_name != null){
                fileName = override_name;
                System.out.println("Using override name "+fileName);
            } else {
                fileName = selectedFile.getName();
            }
            // A null name ends the call with null before anything is looked up or copied.
            if (fileName == null){
                CDEBUG.printf(CDEBUG.RED,"file name is null!");
                return null;
            }
            String filePath = selectedFile.getAbsolutePath();

            // Fingerprinting the source first lets a file already stored be recognised and given
            // its earlier nid instead of a fresh one.
            String fingerTEST = a2aFileHelper.getFingerprint(selectedFile.toPath().toString());
            Long existing_nid = getLocalNidFromFinger(fingerTEST);
            Long newNid = null;
            AnneFileNDE fileNDE = null;
            if(existing_nid != null){
                System.out.println("existing local file. :)");
                newNid = existing_nid;
                // reload the existing entry
                fileNDE = new AnneFileNDE(existing_nid);
                fileNDE.chase();
            } else {
                // does not exist locally, make new.
                newNid = NeuronDataEntry.GEN_RANDOM_LOCAL_NID();
                // A new entry is created in the LOCAL_ONLY data space and named before any file is
                // copied. If the copy later fails, null is returned and the entry never reaches
                // makeDefaultFileRelons.
                fileNDE = new AnneFileNDE(newNid,RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
                fileNDE.setNameLocal(fileName);
            }

            CDEBUG.printf(CDEBUG.CYAN,"fileName:"+fileName);
            CDEBUG.printf(CDEBUG.CYAN,"file path:"+filePath);
            long fileSize = selectedFile.length();
            CDEBUG.printf(CDEBUG.CYAN,"fileSize:"+fileSize);
            // Everything after the last dot is the extension: photo.jpg gives jpg and
            // archive.tar.gz gives gz. A name with no dot gives lastIndexOf -1, so the whole name,
            // such as README, becomes the extension.
            String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
            CDEBUG.printf(CDEBUG.CYAN,"fileExtension:"+fileExtension);
            String nidstring = Conversions.getUnsignedString(newNid);

                // Each nid gets its own folder from a2aFileHelper.getLocalOnlyFolder, and the
                // stored file is named by the nid string plus extension. If getUnsignedString
                // gives 123 for photo.jpg, the copy is 123.jpg.
                Path destinationPath = a2aFileHelper.getLocalOnlyFolder(newNid);
                Path newFilePath = destinationPath.resolve(nidstring+"."+fileExtension);
            //if it exists, skip.
            if(selectedFile.exists() && existing_nid != null && newFilePath.toFile().exists() ){
                CDEBUG.printf(CDEBUG.GREEN,"we already have this finger (and file), return nid.");
                return new longbool(existing_nid,false,"bool for new, false = existing");
            }
                try {
                    // REPLACE_EXISTING lets a re-copy overwrite a stored file of the same name, so
                    // a later file with the same nid and extension replaces the earlier one.
                    Files.copy(selectedFile.toPath(), newFilePath, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("File uploaded successfully!");
                    // The fingerprint recorded in the relons is taken from the finished copy, not
                    // from the source.
                    String finger = a2aFileHelper.getFingerprint(newFilePath.toAbsolutePath().toString()); 

                    LOCALRELONHELPER.makeDefaultFileRelons(fileNDE, newNid, selectedFile, finger, override_name);
                    return new longbool(newNid,true,"returns true for new");
                } catch (AccessDeniedException e) {
                    System.err.println("Access denied: " + e.getMessage());
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
        }

        /**
         * Variant that takes the nid from the caller instead of a fingerprint lookup. A fresh
         * LOCAL_ONLY entry is always built for that nid, named, and given the mime type when one
         * is non-empty. If the nid's target file already exists, nothing is copied and false is
         * returned. Otherwise the source is copied, fingerprinted and recorded as new.
         */
        public static longbool uploadFileToLocalOnly_hardcoded_nid(File selectedFile, String override_name, String mimeTypeString, Long existing_file_nid){
            String fileName = ""; 
            if (override_name != null){
                fileName = override_name;
                System.out.println("Using override name "+fileName);
            } else {
                fileName = selectedFile.getName();
            }
            if (fileName == null){
                CDEBUG.printf(CDEBUG.RED,"file name is null!");
                return null;
            }
            String filePath = selectedFile.getAbsolutePath();

            Long existing_nid = existing_file_nid;
            Long newNid = null;
            AnneFileNDE fileNDE = null;
                // The caller's nid is used as is, and a new entry object is built for it rather
                // than reloading one with chase.
                newNid = existing_nid;
                fileNDE = new AnneFileNDE(newNid,RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
                fileNDE.setNameLocal(fileName);
                if(mimeTypeString != null && !mimeTypeString.isEmpty()){
                    fileNDE.setMimetypeString(mimeTypeString);
                }

            CDEBUG.printf(CDEBUG.CYAN,"fileName:"+fileName);
            CDEBUG.printf(CDEBUG.CYAN,"file path:"+filePath);
            long fileSize = selectedFile.length();
            CDEBUG.printf(CDEBUG.CYAN,"fileSize:"+fileSize);
            String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
            CDEBUG.printf(CDEBUG.CYAN,"fileExtension:"+fileExtension);
            String nidstring = Conversions.getUnsignedString(newNid);

                Path destinationPath = a2aFileHelper.getLocalOnlyFolder(newNid);
                Path newFilePath = destinationPath.resolve(nidstring+"."+fileExtension);
            //if it exists, skip.
            if(selectedFile.exists() && existing_nid != null && newFilePath.toFile().exists() ){
                CDEBUG.printf(CDEBUG.GREEN,"we already have this finger (and file), return nid.");
                return new longbool(existing_nid,false,"bool for new, false = existing");
            }
                try {
                    Files.copy(selectedFile.toPath(), newFilePath, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("File uploaded successfully!");
                    String finger = a2aFileHelper.getFingerprint(newFilePath.toAbsolutePath().toString()); 

                    LOCALRELONHELPER.makeDefaultFileRelons(fileNDE, newNid, selectedFile, finger, override_name);
                    return new longbool(newNid,true,"returns true for new");
                } catch (AccessDeniedException e) {
                    System.err.println("Access denied: " + e.getMessage());
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
        }

//store the file into its private solo folder (local only)
    public static longbool uploadFileToLocalOnly(File selectedFile, String override_name, String mimeTypeString){
        String fileName = ""; 
        if (override_name != null){
            fileName = override_name;
            System.out.println("Using override name "+fileName);
        } else {
            fileName = selectedFile.getName();
        }

        if (fileName == null){
            CDEBUG.printf(CDEBUG.RED,"file name is null!");
            return null;
        }
        String filePath = selectedFile.getAbsolutePath();

        String fingerTEST = a2aFileHelper.getFingerprint(selectedFile.toPath().toString());
        Long existing_nid = getLocalNidFromFinger(fingerTEST);
        Long newNid = null;
        AnneFileNDE fileNDE = null;
        if(existing_nid != null){
            System.out.println("existing local file. :)");
            newNid = existing_nid;
            // reload the existing entry
            fileNDE = new AnneFileNDE(existing_nid);
            fileNDE.chase();
        } else {
            // does not exist locally, make new.
            newNid = NeuronDataEntry.GEN_RANDOM_LOCAL_NID();
            fileNDE = new AnneFileNDE(newNid,RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
            fileNDE.setNameLocal(fileName);
            if(mimeTypeString != null && !mimeTypeString.isEmpty()){
                fileNDE.setMimetypeString(mimeTypeString);
            }
        }

        CDEBUG.printf(CDEBUG.CYAN,"fileName:"+fileName);
        CDEBUG.printf(CDEBUG.CYAN,"file path:"+filePath);
        long fileSize = selectedFile.length();
        CDEBUG.printf(CDEBUG.CYAN,"fileSize:"+fileSize);
        String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
        CDEBUG.printf(CDEBUG.CYAN,"fileExtension:"+fileExtension);
        String nidstring = Conversions.getUnsignedString(newNid);

        Path destinationPath = a2aFileHelper.getLocalOnlyFolder(newNid);
            Path newFilePath = destinationPath.resolve(nidstring+"."+fileExtension);
        //if it exists, skip.
        if(selectedFile.exists() && existing_nid != null && newFilePath.toFile().exists() ){
            CDEBUG.printf(CDEBUG.GREEN,"we already have this finger (and file), return nid.");
            return new longbool(existing_nid,false,"bool for new, false = existing");
        }
            try {
                Files.copy(selectedFile.toPath(), newFilePath, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("File uploaded successfully!");
                String finger = a2aFileHelper.getFingerprint(newFilePath.toAbsolutePath().toString()); 

                LOCALRELONHELPER.makeDefaultFileRelons(fileNDE, newNid, selectedFile, finger, override_name);
                return new longbool(newNid,true,"returns true for new");
            } catch (AccessDeniedException e) {
                System.err.println("Access denied: " + e.getMessage());
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
    }

    /**
     * Stores the file into its local only folder and adds owner and approval relons when given.
     * @param selectedFile the file to store
     * @param override_name name to use instead of the file's own name, or null
     * @param ghost_owner owner nid, or null
     * @param approved_for_nid nid the file is approved for, or null
     * @return the nid with a flag for new files, or null on failure
     */
    public static longbool uploadFileToLocalOnly(File selectedFile, String override_name, Long ghost_owner, Long approved_for_nid){
          String fileName = ""; 
          if (override_name != null){
              fileName = override_name;
              System.out.println("Using override name "+fileName);
          } else {
              fileName = selectedFile.getName();
          }
  
          if (fileName == null){
              CDEBUG.printf(CDEBUG.RED,"file name is null!");
              return null;
          }
          String filePath = selectedFile.getAbsolutePath();
  
          String fingerTEST = a2aFileHelper.getFingerprint(selectedFile.toPath().toString());
          Long existing_nid = getLocalNidFromFinger(fingerTEST);
          Long newNid = null;
          AnneFileNDE fileNDE = null;
          if(existing_nid != null){
              System.out.println("existing local file. :)");
              newNid = existing_nid;
              // reload the existing entry
              fileNDE = new AnneFileNDE(existing_nid);
              fileNDE.chase();

          } else {
              // does not exist locally, make new.
              newNid = NeuronDataEntry.GEN_RANDOM_LOCAL_NID();
              fileNDE = new AnneFileNDE(newNid,RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
              fileNDE.setNameLocal(fileName);
          }
  
          CDEBUG.printf(CDEBUG.CYAN,"fileName:"+fileName);
          CDEBUG.printf(CDEBUG.CYAN,"file path:"+filePath);
          long fileSize = selectedFile.length();
          CDEBUG.printf(CDEBUG.CYAN,"fileSize:"+fileSize);
          String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
          CDEBUG.printf(CDEBUG.CYAN,"fileExtension:"+fileExtension);
          String nidstring = Conversions.getUnsignedString(newNid);
  
          Path destinationPath = a2aFileHelper.getLocalOnlyFolder(newNid);
              Path newFilePath = destinationPath.resolve(nidstring+"."+fileExtension);
          //if it exists, skip copying but still add the relons.
          if(selectedFile.exists() && existing_nid != null && newFilePath.toFile().exists() ){
              CDEBUG.printf(CDEBUG.GREEN,"we already have this finger (and file), return nid.");

              // Even without a copy, ownership and approval are attached to the reused entry, so
              // repeating an upload with owner or approval nids still records them.
              if(ghost_owner != null){
                LOCALRELONHELPER.addOwnerRelon(fileNDE,newNid,ghost_owner);
              }

              if(approved_for_nid != null){
                LOCALRELONHELPER.addAntorApprovalRelon(fileNDE, newNid, approved_for_nid);
              }

              longbool lb = new longbool(existing_nid,false,"bool for new, false = existing");
              // Beyond the constructor's false flag, existing is set and finger holds the source
              // fingerprint, for callers of this overload to read.
              lb.existing = true;
              lb.finger = fingerTEST;
              return lb;
          }

              try {
                  Files.copy(selectedFile.toPath(), newFilePath, StandardCopyOption.REPLACE_EXISTING);
                  System.out.println("File uploaded successfully!");
                  String finger = a2aFileHelper.getFingerprint(newFilePath.toAbsolutePath().toString()); 
  
                  // Default relons come first, then owner and approval, each added only when its
                  // nid is non-null.
                  LOCALRELONHELPER.makeDefaultFileRelons(fileNDE, newNid, selectedFile, finger, override_name);

                  if(ghost_owner != null){
                      LOCALRELONHELPER.addOwnerRelon(fileNDE,newNid,ghost_owner);
                  }
  
                  if(approved_for_nid != null){
                      LOCALRELONHELPER.addAntorApprovalRelon(fileNDE, newNid, approved_for_nid);
                  }
                  longbool lb = new longbool(newNid,true,"returns true for new");
                  // finger is the source fingerprint used for the lookup, not the fingerprint of
                  // the copy that was passed to makeDefaultFileRelons.
                  lb.finger = fingerTEST;
                  return lb;
              } catch (AccessDeniedException e) {
                  System.err.println("Access denied: " + e.getMessage());
                  return null;
              } catch (IOException e) {
                  e.printStackTrace();
                  return null;
              }
      }



    /**
     * Copies the approved selection into destinationPath under its own name, overwriting any file
     * of that name. It needs the Path constructor, because destinationPath is null otherwise.
     * Returns false for a non-approved result or a failed copy, and true after a successful copy.
     */
    public Boolean launchUploadPicker(int result) throws Exception {

        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            String fileName = selectedFile.getName();
            Path newFilePath = destinationPath.resolve(fileName);
            try {
                Files.copy(selectedFile.toPath(), newFilePath, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("File uploaded successfully!");
                return true;
            } catch (AccessDeniedException e) {
                System.err.println("Access denied: " + e.getMessage());
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
    /**
     * Deletes one file and only reports the outcome on standard output; a missing file or a failed
     * delete is neither thrown nor returned.
     */
    public static void deleteIt(File fileToDelete){
        if (fileToDelete.exists()) {
            boolean isDeleted = fileToDelete.delete();
            if (isDeleted) {
                System.out.println("Non-zipped file deleted successfully.");
            } else {
                System.out.println("Failed to delete the non-zipped file.");
            }
        } else {
            System.out.println("Non-zipped file does not exist.");
        }
    }
    /**
     * Writes a zip holding a single entry named after file, at destination plus the separator plus
     * fileNameOnly plus .zip. With destination /tmp and fileNameOnly notes on a system using /,
     * the archive is /tmp/notes.zip, and that path is kept in zipFilePath.
     */
    public void zipIt(String destination, File file, Path pathof, String fileNameOnly) throws IOException
    {
            zipFilePath = destination + File.separator + fileNameOnly + ".zip";
            try (FileOutputStream fos = new FileOutputStream(zipFilePath);
                 ZipOutputStream zos = new ZipOutputStream(fos);
                 FileInputStream fis = new FileInputStream(file)) {

            ZipEntry zipEntry = new ZipEntry(file.getName());
            zos.putNextEntry(zipEntry);

            // Copies in 1024-byte chunks; the loop stops when read returns 0 or -1, where -1 marks
            // the end of the file.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            fis.close();
            // closeEntry completes the single entry, and close then finishes the archive and
            // closes fos underneath it.
            zos.closeEntry();
            zos.close();
            }
    }

    /**
     * Extracts every entry of the zip into destDir, creating folders as needed and overwriting
     * files of the same name. Entries whose resolved location falls outside destDir are skipped
     * without notice.
     */
    public static void unZipIt(String zipFilePath, File destDir) throws IOException {
        // Create the directory if it doesn't exist
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // The canonical form resolves .. and links, and the trailing separator keeps the prefix
        // test exact. With destDir /data/out, a sibling /data/out2 does not start with /data/out/
        // and so is not treated as inside.
        String destDirPath = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File outFile = new File(destDir, entry.getName());
                // skip entries that would land outside the destination directory
                if (!outFile.getCanonicalPath().startsWith(destDirPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    // If entry is a directory, create it
                    outFile.mkdirs();
                } else {
                    // If entry is a file, extract it
                    // Create parent directories if they don't exist
                    outFile.getParentFile().mkdirs();

                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile))) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        // ZipInputStream.read returns -1 at the end of the current entry, not the
                        // whole archive, so each file gets only its own bytes before getNextEntry
                        // moves on.
                        while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }
        }
    }
    /**
     * Pretty-prints jo with Gson, asks for a target through a new save dialog with no parent
     * window, and writes the text there, replacing any existing file. A cancel writes nothing, and
     * I/O errors are only logged.
     */
    public static void saveLocalJson(JsonObject jo) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String jsonString = gson.toJson(jo);
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Save as JSON");
        fileChooser.setFileFilter(new FileNameExtensionFilter("JSON files", "json"));
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        int userSelection = fileChooser.showSaveDialog(null);

        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File fileToSave = fileChooser.getSelectedFile();
            // The extension test ignores case: data becomes data.json, while Data.JSON is kept as
            // is.
            if (!fileToSave.getName().toLowerCase().endsWith(".json")) {
                fileToSave = new File(fileToSave.getAbsolutePath() + ".json");
            }
            try (FileWriter fileWriter = new FileWriter(fileToSave)) {
                fileWriter.write(jsonString);
                System.out.println("JSON file saved to: " + fileToSave.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                System.err.println("Error saving JSON file: " + e.getMessage());
            }
        } else {
            System.out.println("Save command cancelled by user.");
        }
    }

    /**
     * Save JSON as csv
     * @param jo
     */
    public static void saveLocalCSV(JsonObject jo){
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Save as CSV");
        fileChooser.setFileFilter(new FileNameExtensionFilter("CSV files", "csv"));
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        int userSelection = fileChooser.showSaveDialog(null);

        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File fileToSave = fileChooser.getSelectedFile();
            if (!fileToSave.getName().toLowerCase().endsWith(".csv")) {
                fileToSave = new File(fileToSave.getAbsolutePath() + ".csv");
            }

            // use the "csvready" rows when present, otherwise the object itself as a single row
            JsonArray ja = JSON.getAsJsonArray(jo.get("csvready"));
            if(ja == null || ja.size() == 0){
               ja = new JsonArray();
               ja.add(jo);
            } else{
                jo = ja.get(0).getAsJsonObject();
            }
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileToSave))) {
                // The header is built from the first row's keys alone, and each row is then
                // written in its own key order by buildCSVRow.
                String header = String.join(",", ja.get(0).getAsJsonObject().keySet());
                writer.write(header);
                writer.newLine();

                StringBuilder dataBuilder = new StringBuilder();
                for (int r = 0; r < ja.size(); r++) {
                    JsonObject jsonObject = ja.get(r).getAsJsonObject();
                    buildCSVRow(jsonObject,dataBuilder);
                }
                // All rows collect in one builder and are written at once. Each row already ends
                // with a newline, so the newLine after it leaves an empty last line.
                writer.write(dataBuilder.toString());
                writer.newLine();

                System.out.println("Exported successfully to " + fileToSave.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("Save command cancelled by user.");
        }
    }
    /**
     * Helper method to build a row of data from a JsonObject
     * @param jo
     * @param dataBuilder
     */
    public static void buildCSVRow(JsonObject jo, StringBuilder dataBuilder) {
        for (Map.Entry<String, JsonElement> entry : jo.entrySet()) {
            JsonElement value = entry.getValue();

                if (value.isJsonArray()) {
                    JsonArray jsonArray = value.getAsJsonArray();
                    StringBuilder cell = new StringBuilder();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        if (i > 0) {
                            cell.append(",");
                        }
                        cell.append(jsonArray.get(i).getAsString());
                    }
                    dataBuilder.append(csvEscape(cell.toString()));
                } else if (value.isJsonObject()) {
                    dataBuilder.append(csvEscape(value.getAsJsonObject().toString()));
                } else if (!value.isJsonNull()) {
                    dataBuilder.append(csvEscape(value.getAsString()));
                }
                // Every cell gets a trailing comma; the one after the last value is cut off below,
                // before the newline is added.
                dataBuilder.append(",");
        }
        if (dataBuilder.length() > 0) {
            dataBuilder.setLength(dataBuilder.length() - 1);
        }
        dataBuilder.append("\n");
    }

    private static String csvEscape(String s) {
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }


    /**
     * Launch a folder on the user's desktop
     * @param folderPath the path of the folder to open
     * @return true if the folder was opened successfully, false otherwise
     */

    public static Boolean launchUserFolder(String folderPath){
        CDEBUG.printf2(CDEBUG.CYAN, "(launchUserFolder) folder path:", CDEBUG.YELLOW,folderPath);
        File folder = new File(folderPath);
        // Both the Desktop class and its OPEN action are checked first, since getDesktop and open
        // cannot be used on platforms without them; either gap returns false without trying.
        if (!Desktop.isDesktopSupported()) {
            System.out.println("Desktop is not supported on this platform.");
            return false;
        }

        Desktop desktop = Desktop.getDesktop();

        if (!desktop.isSupported(Desktop.Action.OPEN)) {
            System.out.println("Open action is not supported on this platform.");
            return false;
        }

        try {
            // open hands the folder to the platform's default handler; an I/O failure is logged
            // and returns false.
            desktop.open(folder);
            System.out.println("Folder opened successfully: " + folderPath);
            return true;
        } catch (IOException e) {
            System.err.println("An error occurred while trying to open the folder: " + e.getMessage());
            return false;
        }
    }




}
