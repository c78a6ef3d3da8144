package com.adventnet.um;

import com.adventnet.nfg.utils.NFGLogger;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.InstanceConfig;
import com.adventnet.tools.update.installer.PatchIntegrityState;
import com.adventnet.tools.update.installer.PatchIntegrityVerifier;
import com.zoho.tools.CertificateUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class that handles the operations related to Certificate like verify a patch and import certificate.
 */
public class UMCertificateUtil {

	/**
	 * Logs under NFGLogger's class name, so records go to that logger's handlers rather than to
	 * one named after this class.
	 */
	private static final Logger LOGGER = Logger.getLogger(NFGLogger.class.getName());

	private static UMCertificateUtil umCertificateUtil = null;

	/**
	 * Built once at class load from NFGLogger.server_Home, so server_Home must be set before this
	 * class is first used.
	 */
	private static final String NPS_UM_INSTANCE_CONFIG = NFGLogger.server_Home+File.separator+"conf"+File.separator+"um_instance.config";

	private UMCertificateUtil()
	{

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized UMCertificateUtil getInstance()
	{
		if (umCertificateUtil == null)
		{
			umCertificateUtil = new UMCertificateUtil();
		}
		return umCertificateUtil;
	}

	/**
	 * Fetches the keyStorePassword from the instanceConfig of the given .config file
	 * @param instanceConfigPath : Absolute file path of the .config file
	 * @return : keystore password
	 * @throws Exception : if any error
	 */
	private String getKeyStorePassword(String instanceConfigPath) throws Exception {

		LOGGER.log(Level.INFO , "UMCertificateUtil.getKeyStorePassword() :: Going to fetch details for the instanceConfigPath [ {0} ]" , instanceConfigPath);
		return getInstanceConfig(instanceConfigPath).getKeyStorePassword();
	}

	/**
	 * This will fetch the IntanceConfig object which will have the details about key store
	 * @param instanceConfigPath : Absolute file path of the .config file
	 * @return : IntanceConfig object which will have the details about key store
	 * @throws Exception : if any error
	 */
	private InstanceConfig getInstanceConfig(String instanceConfigPath) throws Exception {

		LOGGER.log(Level.INFO , "UMCertificateUtil.getKeyStorePassword() :: Going to get instance for the instanceConfigPath [ {0} ]" , instanceConfigPath);
		return UpdateManagerUtil.getInstanceConfig(instanceConfigPath);
	}

	/**
	 * From the file provided with Content, 
	 * It gets the keyStorePassword, instanceConfig and will use those details 
	 * to import the certificate
	 * @param certificateFilePath : Absolute file path of the certificate to import
	 * @throws Exception : if any error
	 */
	public void importCertificate(String certificateFilePath) throws Exception {

		// Validated before the config is read, so a bad path fails without touching the keystore
		// password.
		if(!doSanityCheck(certificateFilePath))
		{
			throw new Exception("Invalid certificate file supplied");
		}
		String keyStorePass = getKeyStorePassword(NPS_UM_INSTANCE_CONFIG);
		LOGGER.log(Level.INFO , "UMCertificateUtil.importCertificate() :: Going to import certificate of given path [ {0} ]" , certificateFilePath);
		// The keystore directory "conf" plus a trailing separator must match the one used in
		// isKeyStoreExists() and getPatchIntegrityState(), or imported certificates will not be
		// found when verifying.
		CertificateUtil.importCertificate(certificateFilePath, NFGLogger.server_Home+File.separator+"conf"+File.separator, keyStorePass);
	}

	/**
	 * Verifies if the given patch is signed with certificate exists already in the keystore or not
	 * @param ppmPath : Absolute path of PPM to verify
	 * @return true : if certificate in the supplied PPM has been verified and validate with current keystore
	 *         If not it will return false
	 */
	public boolean verifyPatchFromKeyStore(String ppmPath) {

		LOGGER.log(Level.INFO , "UMCertificateUtil.verifyPatchFromKeyStore() :: Going to verify PPM path if PPM and keystore exist already");
		try {
			boolean isKeyStoreExists = isKeyStoreExists();
			LOGGER.log(Level.INFO , "UMCertificateUtil.verifyPatchFromKeyStore() :: ppmPath :: {0}, isKeyStoreExists :: {1}" , new Object[]{ ppmPath , isKeyStoreExists});
			// Order matters: the null check must come before new File(ppmPath), which throws on
			// null, and verification runs only when the keystore and the PPM file are both
			// present.
			if (isKeyStoreExists && ppmPath != null && new File(ppmPath).exists())
			{
				boolean isSuccess = verifyPatch(ppmPath);
				if(isSuccess)
				{
					LOGGER.log(Level.INFO, "UMCertificateUtil.verifyPatchFromKeyStore() :: Supplied PPM Path [ {0} ] is verified and validated with current keystore itself. Hence returning true" , ppmPath);
					return true;
				}
			}
		}
		catch (Exception e) {
			// Any failure, including an unreadable instance config or a bad keystore password, is
			// swallowed here so that callers only ever see false.
			LOGGER.log(Level.SEVERE, "UMCertificateUtil.verifyPatchFromKeyStore() :: Exception occurred while trying to verify the patch with existing keystore " , e);
		}
		LOGGER.log(Level.INFO , "UMCertificateUtil.verifyPatchFromKeyStore() :: Supplied PPM Path [ {0} ] is not verified. Hence returning false" , ppmPath);
		return false;
	}

	/**
	 * Checks if keystore exists or not
	 * @return true if keystore file exists in the conf folder otherwise returns false
	 */
	private boolean isKeyStoreExists() {

		return CertificateUtil.isKeyStoreExists(NFGLogger.server_Home+File.separator+"conf"+File.separator);
	}

	/**
	 * Verifies whether the certificate of the patch signed is same as previously imported certificate
	 * @param ppmPath : PPM whose certificate needs to be verified with current keystore
	 * @return true if verified
	 * @throws Exception : if any exception occurs
	 */
	private boolean verifyPatch(String ppmPath) throws Exception {

		// Only SUCCESS counts as verified; every other PatchIntegrityState, whatever its reason,
		// maps to false.
		return getPatchIntegrityState(ppmPath) == PatchIntegrityState.SUCCESS;
	}

	/**
	 * Verifies whether the certificate of the patch signed is same as previously imported certificate
	 * and returns the patch state which tells the reason if its success case or error case
	 * @param ppmPath : PPM whose certificate needs to be verified with current keystore
	 * @return PatchIntegrityState of the verified patch
	 * @throws Exception : if any exception occurs
	 */
	private PatchIntegrityState getPatchIntegrityState(String ppmPath) throws Exception {

		// The password is read from the config file on each verification rather than cached, so
		// edits to the config apply to the next call.
		String keyStorePass = getKeyStorePassword(NPS_UM_INSTANCE_CONFIG);
		LOGGER.log(Level.INFO , "UMCertificateUtil.verifyPatch() :: Going to verify PatchIntegrityState for PPM path :: {0}" , ppmPath);
		PatchIntegrityState patchIntegrityState = PatchIntegrityVerifier.verifyPatch(ppmPath, NFGLogger.server_Home+File.separator+"conf"+File.separator, keyStorePass);
		LOGGER.log(Level.INFO , "UMCertificateUtil.verifyPatch() :: patchIntegrityState :: {0}" , patchIntegrityState);
		return patchIntegrityState;
	}

	/**
	 * Does the sanity check for the passed filePath
	 * @param filePath : file path to do sanity check
	 * @return true if filePath is not null and the file exists
	 */
	public boolean doSanityCheck(String filePath) {

		LOGGER.log(Level.INFO , "UMCertificateUtil.doSanityCheck() :: Going to do sanity check for file path [ {0} ]" , filePath);
		// exists() is also true for a directory, so this passes any existing path, not only
		// regular files.
		return filePath != null && new File(filePath).exists();
	}
}
