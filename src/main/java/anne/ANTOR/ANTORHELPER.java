/*
 * Builds the on-disk layout for splitting a file into ants and serves individual ants back. A
 * file's base64 text is cut into fixed-size chunks, each written as "<nid>_ant_<index>.ant", and a
 * JSON manifest "<nid>_<kb>.antor" is written next to them. The manifest lists each ant's index
 * and hash, along with the file size, the base64 length, the file hash and the version. The two
 * make methods build the manifest and hand it to writeDataToANTORFile. getB64AntString re-reads
 * the neuron file to return one chunk using the same slicing arithmetic.
 */
package anne.ANTOR;

import anne.ANNE;
import anne.AnnePeerStream.NeuronDataEntry;
import anne.gui.a2aFileHelper;
import anne.net.NetworkParametersAnneBase;

import brs.util.Convert;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;

public class ANTORHELPER {
    /**
     * Writes only the manifest, from tracks that already carry their index and hash; no .ant files
     * are written, and no providers or totalAnts entries are added. An existing .antor at the
     * target path makes it return false without writing. When bCHECKANTFILE is true, each track
     * whose .ant file is not found in path has its status set to ATS_DONE while the manifest is
     * built.
     */
    public static Boolean makeANTOR_fileOnDisk_nodata(ArrayList<AntTrack> ants, String filehash, long fileSize, int totalb64length, Path path, String nidlongstring, int ANT_size_kb, Boolean bCHECKANTFILE, String version){
        if (path==null){
            System.out.println("FIX THIS DEVPERSON.  SHOULDN'T BE NULL HERE.");
            return false;
        }
        String ANTOR_name = nidlongstring + "_" + ANT_size_kb + ".antor";
        Path ANTOR_path = path.resolve(ANTOR_name);
        if (Files.exists(ANTOR_path)) {
            ANTORUS.logAsRequestor("makeANTOR_fileOnDisk (.antor file already exists) "+ ANTOR_path.toAbsolutePath()+" (ants)"+ ants.size());
            return false;
        }
        JsonObject ANTOR = new JsonObject();
        JsonArray antsJO = new JsonArray();
        ANTOR.addProperty("fileSize", fileSize);
        ANTOR.addProperty("totalb64length", totalb64length);//b64 length
        ANTOR.addProperty("filehash", filehash);
        ANTOR.addProperty("version", version);
        for (AntTrack at:ants){
            JsonObject antJO = new JsonObject();
            antJO.addProperty("a", at.getIndex());
            antJO.addProperty("hash", at.getFinger());
            // Only the track flagged bLAST gets the last_ant key; other ants omit it rather than
            // storing false.
            if (at.bLAST) {
                antJO.addProperty("last_ant", true);
            }
            antsJO.add(antJO);
            if (bCHECKANTFILE){
                //does ant file exist?
                String name = at.getNidLongstring()+"_ant_"+at.getIndex()+".ant";
                Path ant_path = path.resolve(name);
                if (!Files.exists(ant_path)){
                    at.setStatus(AntTrack.AntTrackStatus.ATS_DONE);
                }
            }
        }
        ANTOR.add("ants", antsJO);
        ANTORUS.logAsRequestor("makeANTOR_fileOnDisk "+ ANTOR_path.toAbsolutePath()+" (ants)"+ ants.size());
        return writeDataToANTORFile(ANTOR, ANTOR_path);
    }
    /**
     * Slices base64data into ants, writes each chunk to its own .ant file, then writes the
     * manifest listing this node as the sole provider. Returns false without touching disk when
     * the .antor already exists.
     */
    public static Boolean makeANTOR_fileOnDisk(long fileSize, String base64data, Path path, String nidlongstring, int ANT_size_kb, String version) {
        if (path==null){
            ANTORUS.logAsProvider("(makeANTOR_fileOnDisk) FIX THIS DEVPERSON.  PATH SHOULDN'T BE NULL HERE.");
            return false;
        }
        String ANTOR_name = nidlongstring + "_" + ANT_size_kb + ".antor";
        Path ANTOR_path = path.resolve(ANTOR_name);
        if (Files.exists(ANTOR_path)) {
            return false;
        }
        JsonObject ANTOR = new JsonObject();
        JsonArray ants = new JsonArray();
        ANTOR.addProperty("fileSize", fileSize);
        ANTOR.addProperty("totalb64length", base64data.length());//b64 length
        // The file hash is computed over the base64 text, not the raw bytes, so it matches what a
        // receiver reassembles from ant chunks.
        String filehash = a2aFileHelper.MD5_hashString(base64data);
        ANTOR.addProperty("filehash", filehash);
        ANTOR.addProperty("version", version);
        ANTOR.add("ants", ants);
        //loop through ants, and make files as needed
        Boolean bMORE = true;
        int ant_index = 0;
        JsonArray providers = new JsonArray();
        JsonObject self = new JsonObject();
        self.addProperty("nid", ANNE.annode_nidlongstr);
        providers.add(self);
        ANTOR.add("providers",providers);
        // The chunk size counts base64 characters. For example, ANT_size_kb 4 gives 4000, and a
        // 9500-character string yields ants 0 [0,4000), 1 [4000,8000) and 2 [8000,9500), with
        // totalAnts 3.
        int ANT_bytes_b = ANT_size_kb * 1000;
        while (bMORE) {
            //go through and build the ants
            int start_index = ant_index * ANT_bytes_b;
            int end_index =Math.min(start_index + ANT_bytes_b, base64data.length());
            String chunk = base64data.substring(start_index, end_index);
            String md5hash = a2aFileHelper.MD5_hashString(chunk);
            JsonObject antJO = new JsonObject();
            antJO.addProperty("a", ant_index);
            antJO.addProperty("hash", md5hash);
            // This is the only exit from the loop. An empty base64data still produces a single
            // empty ant 0 marked last, because end_index 0 already reaches the length.
            if (end_index >= base64data.length()) {
                antJO.addProperty("last_ant", true);
                bMORE = false;
            }
            // create file on disk
            String name = nidlongstring+"_ant_"+ant_index+".ant";
            Path ant_path = path.resolve(name);

            if (!Files.exists(ant_path)) {
                try {
                    NetworkParametersAnneBase.getInstance().antorLog("makeANTOR_fileOnDisk creating file "+ant_path.toAbsolutePath());
                    Files.createFile(ant_path);
                } catch (IOException e) {
                    ANTORUS.logError(e.toString());
                    e.printStackTrace();
                }
            }
            //fill with base64data
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(ant_path.toFile()))) {
                writer.write(chunk);
            } catch (IOException e) {
                ANTORUS.logError(e.toString());
                e.printStackTrace();
            }
            ants.add(antJO);
            ant_index++;
            if (!bMORE) {
                break;
            }
        }
        ANTOR.addProperty("totalAnts", ant_index);

        ANTORUS.logAsProvider("makeANTOR_fileOnDisk (ants)"+ ant_index);
        return writeDataToANTORFile(ANTOR, ANTOR_path);
    }

    /**
     * Returns ant ant_index of the neuron file as base64, or "" when no folder is found or the
     * read throws. Local-only nids are resolved through getLocalOnlyFolder; all other nids use the
     * neuron file folder.
     */
    public static String getB64AntString(Long nid, String ext, int ant_index, int ANT_bytes_b, long fileSize){
        String nidlongstring = Convert.toUnsignedLong(nid);
        Path neuronsFolder = null;
        if (NeuronDataEntry.isLocal9s(nid)){
            neuronsFolder=a2aFileHelper.getLocalOnlyFolder(nid);
        }else{
            neuronsFolder=a2aFileHelper.getNeuronFileFolderPath(nidlongstring);
        }
        if (neuronsFolder == null) {
            ANTORUS.logAsProvider("BIG PROBLEM.  no neuron folder for getB64AntString nid:"+nid);
            return "";
        }
        // Construct the file path
        String filename = nidlongstring+"."+ext;
        Path filePath = Paths.get(neuronsFolder.toString(), filename);
        File file = new File(filePath.toString());
        byte[] fileData = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            // Read the file data into the byte array
            fis.read(fileData);
        } catch (Exception e) {
            return "";
        }
        String base64data = Base64.getEncoder().encodeToString(fileData);
        // When one ant covers the whole encoding, the full string is returned whatever ant_index
        // is. Otherwise the start/end arithmetic matches makeANTOR_fileOnDisk, so chunks line up
        // with the manifest hashes.
        if (ANT_bytes_b >= base64data.length()) {
            //too small for more than 1 ant.
            return base64data;
        } else {
            int start_index = ant_index * ANT_bytes_b;
            int end_index = Math.min(start_index + ANT_bytes_b, base64data.length());
            return base64data.substring(start_index, end_index);
        }
    }
    /**
     * Serializes the manifest with Gson and replaces the file's contents. Errors are printed, not
     * thrown, and a failed write returns false.
     */
    public static boolean writeDataToANTORFile(JsonObject ANTOR, Path ANTOR_path){
        // Convert JsonObject to JSON string
        Gson gson = new Gson();
        String jsonString = gson.toJson(ANTOR);

        // Check if the file exists, and if not, create the file
        if (!Files.exists(ANTOR_path)) {
            try {
                NetworkParametersAnneBase.getInstance().antorLog("writeDataToANTORFile creating file "+ANTOR_path.toAbsolutePath());
                Files.createFile(ANTOR_path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Write the JSON string to the file
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(ANTOR_path.toFile()))) {
            writer.write(jsonString);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
