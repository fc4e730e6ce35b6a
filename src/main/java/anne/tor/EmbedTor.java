/*
 * Runs an embedded Tor process that serves a version 3 onion service, using a private scalar and
 * expected onion address supplied by the caller. startWithPorts resolves the Tor executable and
 * GeoIP data, writes a torrc that maps virtual ports to local ports, writes the hidden-service
 * secret key file, then starts Tor and reads its output until bootstrap. It then compares the
 * hostname Tor writes with the expected onion, retrying once with the scalar negated modulo L and
 * throwing if both attempts differ. The executable path and the extraction flag are static, so
 * they are shared by every instance in the JVM. hsDir is null until startWithPorts sets it, and
 * the key-file helpers and stop resolve their files under it.
 */
package anne.tor;

import anne.ANNE;
import anne.ANTOR.ANTORUS;
import anne.gui.a2aFileHelper;
import anne.net.NetworkParametersAnneBase;
import anne.props.Props;

import brs.props.PropertyService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbedTor {
    private static final Logger log = LoggerFactory.getLogger(EmbedTor.class);
    /**
     * Set to true at the end of path setup in every startWithPorts call, so later path setup skips
     * copying the binary and assumes it is already on disk.
     */
    private static Boolean bWROTE_BINARY_THIS_SESSION = false;
    private Process process;
    private String onDiskOnion;
    /**
     * Once set, later calls skip the whole OS branch, including GeoIP extraction.
     */
    private static String TOR_EXE_PATH = null;
    /**
     * The expected Ed25519 public key; after bootstrap it is compared with the key Tor writes, and
     * a mismatch is only logged.
     */
    private byte[] edPubKey = null;;
    public File hsDir = null;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }
    public byte[] getEdPubKey(){ return edPubKey;}
    /**
     * The key given here is what getEdPubKey returns. The edPubKey parameter of startWithPorts is
     * not stored.
     */
    public EmbedTor(byte[] edpubkey) {
        edPubKey = edpubkey;
    }

	public void startWithPorts(File workingDirFullPath,
						Map<Integer, Integer> ports,
						String calcd_onionAddress,
						byte[] annePrivateKey,
						byte[] edPubKey) throws Exception {

		hsDir = new File(workingDirFullPath, "");
		workingDirFullPath.mkdirs();
		hsDir.mkdirs();
		// Old key files must go first, because writeOnionPrivateKey never overwrites an existing
		// secret key file.
		deleteOnionKeys();


		log.info("Starting Tor with calc'd onion: {} serving {} port(s)", calcd_onionAddress, ports.size());
		if(TOR_EXE_PATH==null) {
			String os = System.getProperty("os.name").toLowerCase();

			if (os.contains("win")) {
				System.out.println("root dir:" + ANTORUS.getRoot());
				String resourcePath = "";
				File torBinDir = new File(workingDirFullPath, "");
				File torExeFile = new File(torBinDir, "");

				// Only extract if this is the first tor instance of this session
				if ( ! bWROTE_BINARY_THIS_SESSION ) {
					torBinDir.mkdirs();
					System.out.println("Extracting tor binaries to: " + torBinDir.getAbsolutePath());
					a2aFileHelper.extractSpecificFolderFromResource(resourcePath, torBinDir.getAbsolutePath(), "");
				}else{
					System.out.println("tor.exe already exists at: " + torExeFile.getAbsolutePath());
				}
				TOR_EXE_PATH = torExeFile.getAbsolutePath();
				System.out.println(""+TOR_EXE_PATH);

			}else if (os.contains("mac")) {
				String resourcePath = "";
				File torFile = new File(workingDirFullPath, "");
				if ( ! bWROTE_BINARY_THIS_SESSION ) {
					try (InputStream in = getClass().getResourceAsStream(resourcePath)) {
						Files.copy(in, Paths.get(torFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
					}
					// The copied file has no execute bit by default, and ProcessBuilder cannot
					// launch it without one.
					torFile.setExecutable(true);
				}else{
					System.out.println("tor already exists at: " + torFile.getAbsolutePath());
				}
				TOR_EXE_PATH = torFile.getAbsolutePath();
				System.out.println(""+TOR_EXE_PATH);
			}else {
				String resourcePath = "";
				File torFile = new File(workingDirFullPath, "");

				// Only extract if this is the first tor instance of this session
				if ( ! bWROTE_BINARY_THIS_SESSION ) {
					try (InputStream in = getClass().getResourceAsStream(resourcePath)) {
						Files.copy(in, Paths.get(torFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
					}
					torFile.setExecutable(true);
				}
				TOR_EXE_PATH = torFile.getAbsolutePath();
				System.out.println(""+TOR_EXE_PATH);
			}

			// Extract GeoIP files (needed for all platforms)
			if (TOR_EXE_PATH != null && new File(TOR_EXE_PATH).exists()) {
				extractGeoIpFiles(workingDirFullPath);
			}
		}
		bWROTE_BINARY_THIS_SESSION = true;

		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();// for this instance
		// annePubKey is used below only by debugKeyFiles.
		byte[] annePubKey = npab.pubKeyBytes;

		// Prepare hidden service dir
		hsDir.setReadable(false, false);  // disable for all
		hsDir.setWritable(false, false);
		hsDir.setExecutable(false, false);
		hsDir.setReadable(true, true);    // enable for owner
		hsDir.setWritable(true, true);
		hsDir.setExecutable(true, true);

		String dataDir = new File(workingDirFullPath, "data").getAbsolutePath();
		String geoipFile = new File(workingDirFullPath, "").getAbsolutePath();
		String geoip6File = new File(workingDirFullPath, "").getAbsolutePath();

		// Build torrc with multiple HiddenServicePort entries
		StringBuilder torrcBuilder = new StringBuilder();
		torrcBuilder.append("SocksPort "+TorHelper.TOR_SOCKS_PORT+"\n");
		torrcBuilder.append("SocksPolicy accept 127.0.0.1\n");
		torrcBuilder.append("SocksPolicy reject *\n");
		torrcBuilder.append("ControlPort "+TorHelper.TOR_CONTROL_PORT+"\n");
		torrcBuilder.append("DataDirectory ").append(dataDir).append("\n");
		torrcBuilder.append("").append(geoipFile).append("\n");
		torrcBuilder.append("").append(geoip6File).append("\n");
		torrcBuilder.append("HiddenServiceDir ").append(hsDir.getAbsolutePath()).append("\n");
		torrcBuilder.append("HiddenServiceVersion 3\n");
		torrcBuilder.append("HiddenServiceEnableIntroDoSDefense 1\n");
		torrcBuilder.append("HiddenServicePoWDefensesEnabled 1\n");
		torrcBuilder.append("CookieAuthentication 1\n");
		PropertyService ps = ANNE.getPropertyService();
		if (ps.getBoolean(Props.TORRC_SANDBOX1)) {
			torrcBuilder.append("Sandbox 1\n");
		}
		if(ps.getBoolean(Props.TOR_DEBUG)){
			// Logs only when both key files already exist in hsDir.
			debugKeyFiles(annePrivateKey,annePubKey);
		}

		// Add SMTP port mapping
		if ( ps.getBoolean(Props.TOR_AMAIL) ) {
			// Virtual port 25 goes to the configured SMTP port. This line is appended before the
			// caller's map, so a caller entry for 25 adds a second mapping.
			int smtpVirtualPort = 25;
			int smtpTargetPort = ANNE.getPropertyService().getInt(Props.SMTP_PORT);
			torrcBuilder.append("HiddenServicePort " + smtpVirtualPort + "" + smtpTargetPort + "\n");
			log.info("  Mapping SMTP virtual port {} → localhost:{}", smtpVirtualPort, smtpTargetPort);
		}
		// One HiddenServicePort line is added per map entry. With an empty map and SMTP off, the
		// service has no port mappings.
		for (Map.Entry<Integer, Integer> entry : ports.entrySet()) {
			int virtualPort = entry.getKey();
			int targetPort = entry.getValue();
			// Map external/virtual port to local port
			torrcBuilder.append("HiddenServicePort ")
					.append(virtualPort)
					.append("")
					.append(targetPort).append("\n");

			log.info("  Mapping virtual port {} → localhost:{}", virtualPort, targetPort);
		}

		torrcBuilder.append("HiddenServiceNumIntroductionPoints 3\n");

		String torrc = torrcBuilder.toString();

		Path torrcPath = Paths.get(workingDirFullPath.getAbsolutePath(), "torrc");
		// Files.write with no options truncates any torrc left by an earlier run.
		Files.write(torrcPath, torrc.getBytes(StandardCharsets.UTF_8));

		// --- BEGIN RELIABLE ONION MATCH RETRY ---
		byte[] scalarToUse = annePrivateKey;
		String actualOnion = null;


		boolean success = false;
		boolean bFLIP_IT = false;
		// Attempt 0 uses the scalar as given and attempt 1 uses its negation. scalarToUse itself
		// never changes, so the flip always applies to the original value.
		for (int attempt = 0; attempt < 2; attempt++) {
			log.info("=== TOR STARTUP ATTEMPT {} ===", attempt + 1);

			// Clean old keys
			deleteOnionKeys();
			// Write new key for this attempt (flip scalar as needed)
			writeOnionPrivateKey(scalarToUse, edPubKey, bFLIP_IT);

// Start tor !!!
			ProcessBuilder pb = new ProcessBuilder(TOR_EXE_PATH, "", torrcPath.toString());
			pb.redirectErrorStream(true);
			// Tor's stderr is merged into stdout, so the single reader below sees both.
			process = pb.start();

// we check tor is up:
			ProcessBuilder versionPb = new ProcessBuilder(TOR_EXE_PATH, "--version");
			versionPb.redirectErrorStream(true);
			Process versionProcess = versionPb.start();
// Read output to verify
			BufferedReader versionReader = new BufferedReader(new InputStreamReader(versionProcess.getInputStream()));
			String versionLine = versionReader.readLine();
			if (versionLine != null) {
				log.info("Tor version: {}", versionLine);
			}
			versionProcess.waitFor();

			// ===== TOR READINESS CHECK - Monitor bootstrap =====
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			boolean bootstrapped = false;
			boolean hasError = false;
			long startTime = System.currentTimeMillis();
			// A value in milliseconds from the properties, used both by the timer and by the
			// elapsed-time check in the loop.
			long timeout =  ANNE.getPropertyService().getInt(Props.TOR_BOOTUP_TIMEOUT);;
			// a tor that prints nothing more is stopped at the timeout, which ends the read below
			Timer bootTimer = new Timer(true);
			bootTimer.schedule(new TimerTask() { public void run() { process.toHandle().destroy(); } }, timeout);
			// The loop ends at end of stream (tor exited or was destroyed), a fatal line, the
			// bootstrap line, or the timeout. A timeout leaves bootstrapped false, so the code
			// below throws.
			while ((line = reader.readLine() ) != null && !bootstrapped && !hasError) {
				log.debug("", line);  // Show Tor output

				// Check for fatal errors
				if (line.contains("[err]") || line.contains("Failed to parse/validate config")) {
					log.error("Tor fatal error: {}", line);
					hasError = true;
					break;
				}

				// Check for successful bootstrap
				if (line.contains("Bootstrapped 100%")) {
					bootstrapped = true;
					// A process-wide flag that stop resets to false.
					ANNE.bTOR_IS_BOOTSTRAPPED = true;// Notify ANNE that it's good to query Tor now
					break;
				}
				// Check for timeout
				if (System.currentTimeMillis() - startTime > timeout) {
					log.error("Tor bootstrap timeout");
					break;
				}
			}
			// The timer is cancelled so that it cannot destroy a process that has already
			// bootstrapped.
			bootTimer.cancel();
			if (hasError) {
				process.destroy();
				throw new RuntimeException("Tor failed to start properly");
			}

			if (!bootstrapped) {
				process.destroy();
				throw new RuntimeException("Tor did not bootstrap within timeout");
			}
			// keep reading tor's output, else tor blocks once the pipe is full
			Thread torOutput = new Thread(() -> reader.lines().forEach(out -> log.debug("", out)));
			torOutput.setDaemon(true);
			torOutput.start();
			// The public key file has 32 header bytes followed by the 32-byte key. A file shorter
			// than 64 bytes makes the arraycopy throw.
			File pubFile = new File(hsDir, "hs_ed25519_public_key");
			if (pubFile.exists()) {
				byte[] torPubKeyFile = Files.readAllBytes(pubFile.toPath());

				// Extract last 32 bytes
				byte[] torDerivedPubKey = new byte[32];
				System.arraycopy(torPubKeyFile, 32, torDerivedPubKey, 0, 32);

				// Compare
				byte[] yourPubKey = getEdPubKey();
				if (!Arrays.equals(torDerivedPubKey, yourPubKey)) {
					log.warn("Tor derived a different public key from the private scalar!");
					log.warn("ANNODE produced: {}", bytesToHex(yourPubKey));
					log.warn("Tor produced:        {}", bytesToHex(torDerivedPubKey));
				} else {
					log.info("Tor derived pubkey matches ANNODE pubkey.");
				}
			}



// Tor is running, now check the hostname file:
			File hostnameFile = new File(hsDir, "hostname");
			// Polls once per second, up to 30 times, so about 30 seconds, waiting for Tor to write
			// the hostname file.
			int attempts = 0;
			while (!hostnameFile.exists() && attempts++ < 30) {
				Thread.sleep(1000);
			}
			if (!hostnameFile.exists()) {
				process.destroy();
				throw new Exception("Failed to get onion address from Tor");
			}
			actualOnion = new String(Files.readAllBytes(hostnameFile.toPath())).trim();
			// Only an exact match after trim counts; it records onDiskOnion and leaves the retry
			// loop.
			if (actualOnion.equals(calcd_onionAddress)) {
				log.info("✓ Tor using VRF-bound onion: {}", actualOnion);
				onDiskOnion = actualOnion;
				success = true;
				break;
			} else {
				log.warn("Onion mismatch on attempt {}: expected {} but Tor generated {}", attempt + 1, calcd_onionAddress, actualOnion);
				// Only the first mismatch leads to a retry. A mismatch on attempt 1 ends the loop
				// with success false.
				if (attempt == 0) {
					log.info("Stopping Tor to flip scalar and retry...");
					process.destroy();
					try {
						// Waits up to 10 seconds for the old Tor to exit before the next attempt
						// starts a new one on the same ports and directory.
						process.waitFor(10, TimeUnit.SECONDS);

					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();

					}
					process = null;  // Force fresh start next time

					// Delete the mismatched key files
					deleteOnionKeys();

					// Invert the scalar to try the alternate onion
					log.info("Flipping private scalar to force the other onion...");
					// Makes the next writeOnionPrivateKey call pass the scalar through
					// negateScalar.
					bFLIP_IT = true;
					log.info("Flipped scalar ready, retrying Tor startup...");
					// And continue to next attempt...
				}
			}
		} // end for

		if (!success) {
			log.error("Failed to produce correct onion after {} attempts. Expected: {}", 2, calcd_onionAddress);
			throw new Exception("calc'd Onion mismatch after retry!!!");
		}

		log.info("P2P Hidden Service ready at: {}", onDiskOnion);
		log.info("VRF Property: Anyone with your public key can verify this onion!");

	} //end start

    /**
     * Reads the secret and public key files from hsDir, if both exist, and logs their sizes. The
     * bytes at offsets 64 to 95 of the secret file are compared with the given public key, and
     * both 32-byte headers are printed as ASCII. The header and embedded-key checks need a secret
     * file of at least 96 bytes, and the public file must hold at least 32 bytes.
     */
    private void debugKeyFiles(byte[] annePrivateKey, byte[] ed25519PublicKey) throws IOException {
		File privFile = new File(hsDir, "hs_ed25519_secret_key");
		File pubFile = new File(hsDir, "hs_ed25519_public_key");

		if (privFile.exists() && pubFile.exists()) {
			String p = privFile.toPath().toString();
			System.out.println(p);
			byte[] writtenPriv = Files.readAllBytes(privFile.toPath());
			byte[] writtenPub = Files.readAllBytes(pubFile.toPath());

			log.info("=== KEY FILE DEBUG ===");
			log.info("Private file size: {} bytes (expected 96)", writtenPriv.length);
			log.info("Public file size: {} bytes (expected 64)", writtenPub.length);

			// Check if public key is embedded in the file
			if (writtenPriv.length >= 96) {
				byte[] pubFromPriv = new byte[32];
				System.arraycopy(writtenPriv, 64, pubFromPriv, 0, 32);

				if(ANNE.getPropertyService().getBoolean(Props.TOR_DEBUG)) {
					log.info("Public key from private file: {}", TorHelper.bytesToHex(pubFromPriv));
					log.info("Public key from generation:   {}", TorHelper.bytesToHex(ed25519PublicKey));

					log.info("Public keys match: {}", Arrays.equals(pubFromPriv, ed25519PublicKey));
				}

				// Check header
				byte[] header = new byte[32];
				System.arraycopy(writtenPriv, 0, header, 0, 32);
				String headerStr = new String(header, StandardCharsets.US_ASCII);
				if(ANNE.getPropertyService().getBoolean(Props.TOR_DEBUG)) {
					log.info("Private file header: '{}'", headerStr.replace("", "\\0"));
				}
				byte[] pubHeader = new byte[32];
				System.arraycopy(writtenPub, 0, pubHeader, 0, 32);
				String pubHeaderStr = new String(pubHeader, StandardCharsets.US_ASCII);
				if(ANNE.getPropertyService().getBoolean(Props.TOR_DEBUG)) {
					log.info("Public file header: '{}'", pubHeaderStr.replace("", "\\0"));
				}
			}

			log.info("===");
		}
	}

	/**
	 * Copies the two GeoIP resources for the detected OS into workingDir, but only the files that
	 * are absent, so existing copies are never refreshed.
	 */
	private void extractGeoIpFiles(File workingDir) throws IOException {
		String os = System.getProperty("os.name").toLowerCase();
		String geoipResource;
		String geoip6Resource;

		if (os.contains("win")) {
			geoipResource = "";
			geoip6Resource = "";
		} else if (os.contains("mac")) {
			geoipResource = "";
			geoip6Resource = "";
		} else {
			// Linux
			geoipResource = "";
			geoip6Resource = "";
		}
		// Extract geoip
		File geoipFile = new File(workingDir, "");
		if (!geoipFile.exists()) {
			try (InputStream in = getClass().getResourceAsStream(geoipResource)) {
				Files.copy(in, geoipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}

		// Extract geoip6
		File geoip6File = new File(workingDir, "");
		if (!geoip6File.exists()) {
			try (InputStream in = getClass().getResourceAsStream(geoip6Resource)) {
				Files.copy(in, geoip6File.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Appends one formatted piece per byte, in array order; an empty array gives an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("", b));
		}
		return sb.toString();
	}
	/**
	 * Reads the first 32 bytes as a little-endian integer s, computes (L − s) mod L and writes the
	 * low 32 bytes back in little-endian order. For example, s = 1 becomes L − 1, and s = 0 stays
	 * 0 because mod maps L back to 0. An input shorter than 32 bytes throws.
	 */
	private byte[] negateScalar(byte[] montgomeryPrivateKey) {
		// L is the order of Ed25519
		BigInteger L = new BigInteger("", 16);

		// Interpret little-endian private scalar as BigInteger
		BigInteger s = BigInteger.ZERO;
		for (int i = 0; i < 32; i++) {
			s = s.or(BigInteger.valueOf(montgomeryPrivateKey[i] & 0xFF).shiftLeft(i * 8));
		}

		// Negate: s' = L - s (mod L)
		BigInteger sFlipped = L.subtract(s).mod(L);

		// Convert back to little-endian bytes
		byte[] result = new byte[32];
		for (int i = 0; i < 32; i++) {
			result[i] = sFlipped.shiftRight(i * 8).and(BigInteger.valueOf(0xFF)).byteValue();
		}

		return result;
	}

	/**
	 * Builds a 96-byte file: a 32-byte header, the 32-byte scalar (negated when forceOtherPoint is
	 * true), and the first 32 bytes of SHA-512 over that scalar. It writes the file only if none
	 * exists, then restricts its permissions. forceOtherPoint must be non-null, since it is
	 * unboxed.
	 */
	private void writeOnionPrivateKey(byte[] montgomeryPrivateKey, byte[] edPubKey,Boolean forceOtherPoint) throws Exception {



		byte[] torSecretFile = new byte[96];
		byte[] finalbytes = forceOtherPoint ? negateScalar(montgomeryPrivateKey) : montgomeryPrivateKey;
		byte[] headerStr = "".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(headerStr, 0, torSecretFile, 0, 32);
		System.arraycopy(finalbytes, 0, torSecretFile, 32, 32);
		System.arraycopy(MessageDigest.getInstance("SHA-512").digest(finalbytes), 0, torSecretFile, 64, 32);
		File privFile = new File(hsDir, "hs_ed25519_secret_key");
		if(!privFile.exists()) {
			Files.write(privFile.toPath(), torSecretFile);

			// Set permissions
			String os = System.getProperty("os.name").toLowerCase();

			if (os.contains("win")) {
				// Windows marks the file read-only, which is why deleteOnionKeys makes it writable
				// again before deleting.
				privFile.setReadOnly();
			} else {// for posix systems only
				Files.setPosixFilePermissions(privFile.toPath(),
						PosixFilePermissions.fromString(""));
			}
		}else{
				log.info(" TOR PRIV KEY EXISTS ---> TO OVERWRITE, DELTE IT FROM THE tor-data directory.");
		}
	}
	/**
	 * Removes the secret key, public key and hostname files, if present; the results of delete are
	 * ignored. If hsDir is still null, the names resolve against the current working directory.
	 */
	private void deleteOnionKeys() {
		File privFile = new File(hsDir, "hs_ed25519_secret_key");
		File pubFile = new File(hsDir, "hs_ed25519_public_key");
		File hostnameFile = new File(hsDir, "hostname");

		if (privFile.exists()) {
			String os = System.getProperty("os.name").toLowerCase();
			if (os.contains("win")) {
				privFile.setWritable(true);
			}
			privFile.delete();
			log.debug("Deleted: {}", privFile.getName());
		}

		if (pubFile.exists()) {
			pubFile.delete();
			log.debug("Deleted: {}", pubFile.getName());
		}

		if (hostnameFile.exists()) {
			hostnameFile.delete();
			log.debug("Deleted: {}", hostnameFile.getName());
		}
	}

	public void stop() {

		// The flag is cleared first, so other code stops querying Tor before the process is
		// killed.
		ANNE.bTOR_IS_BOOTSTRAPPED = false;
		// Delete all onion key files
		deleteOnionKeys();

		// Stop Tor process
		if (process != null && process.isAlive()) {
			log.info("Stopping Tor process...");
			// Kills forcibly, waits up to 10 seconds and kills again if the process is still
			// alive. An interrupt restores the thread's interrupt status and kills once more.
			process.destroyForcibly();
			try {
				boolean terminated = process.waitFor(10, TimeUnit.SECONDS);
				if (!terminated) {
					process.destroyForcibly();  // Force kill again
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				process.destroyForcibly();
			}
		}
	}
	/**
	 * Null until a startWithPorts call has matched the expected onion.
	 */
	public String getOnionAddress() {
		return onDiskOnion;
	}
}
