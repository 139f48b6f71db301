/*
 * Builds and serializes a community account request. The constructor pre-fills it from the saved
 * AppSettings, and setRequestParams can overwrite those values. writeBytes writes a sub-version
 * byte, then the email, password and new password, each sent as Base64 text encrypted with the
 * public key, then the profile flags, avatar list and user id. Each encrypted string is cached in
 * its paired field, and every setter clears that cache so the next write encrypts the new value.
 * needParseOnResponce picks which sub-versions expect a parsed reply.
 */
package inca.app.protocol;

import bradavik.common.app.Request;

import inca.app.Polaris;
import inca.app.handlers.CommunityHandler;
import inca.app.resources.CryptoResource;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.app.utils.Base64Coder;

import java.io.DataOutputStream;
import java.io.IOException;

public class CommunityRequest extends Request {
	/**
	 * The first byte on the wire. It is stored as a byte, so an int above 127 passed to a setter
	 * wraps around.
	 */
	private byte m_subVersion;

	private String m_communityUserEmail = "";
	/**
	 * Cached ciphertext for the email; null means it must be encrypted again on the next write.
	 */
	private String m_communityUserEmailEncrypted = null;

	private String m_communityUserPassword = "";
	private String m_communityUserPasswordEncrypted = null;
	
	public String m_communityUserNickName = "";

	/**
	 * Written as a length followed by each int; when null, only a count of 0 is written.
	 */
	public int[] m_communityAvatarAttributes = null;

	public boolean m_communityAliasVisible = true;
	public boolean m_communityShowMe = true;
	/**
	 * The constructor leaves this at -1; only setRequestParams assigns it.
	 */
	public int m_communityMapLayers = -1;
	public boolean m_communityShareWithTwitter = true;
	public boolean m_communityShareWithFaceBook = true;
	
	public int m_communityUserID = -1;
	private String m_communityUserNewPassword = "";
	private String m_communityUserNewPasswordEncrypted = null;

	public boolean m_communityAllowReceivingEmail = true;

	public boolean m_requestInteractWithUser = true;
	
	/**
	 * The password starts empty, so an unchanged request sends an empty string rather than
	 * ciphertext.
	 */
	public CommunityRequest() {
		setRequestEmail(AppSettings.s_communityUserEmail);
		setRequestPWD("");
		m_communityUserNickName = AppSettings.s_communityUserNickName;
		m_communityAvatarAttributes = CommunityHandler.getInstance().getDefaultAvatarAttributes();
		m_communityAliasVisible = AppSettings.s_communityAliasVisible;
		m_communityShowMe = AppSettings.s_communityShowMe;
		m_communityShareWithTwitter = AppSettings.s_communityShareWithTwitter;
		m_communityShareWithFaceBook = AppSettings.s_communityShareWithFaceBook;
		m_communityUserID = AppSettings.s_communityUserID;
		m_communityAllowReceivingEmail = AppSettings.s_communityAllowReceivingEmail;
	}

	public void setRequestType(int subVersion) {
		m_subVersion = (byte) subVersion;
	}

	public int getsubVersion() {
		return m_subVersion;
	}
	
	public void setRequestEmail(String communityUserEmail) {
		setCommunityUserEmail(communityUserEmail);
	}

	public void setRequestPWD(String PWD) {
		setCommunityUserPassword(PWD);
	}
	
	/**
	 * The public overload passes false for both Twitter and Facebook sharing, overriding whatever
	 * the constructor copied from settings. It returns true because the private overload does.
	 */
	public boolean setRequestParams(int subVersion, String communityUserEmail, String communityUserPassword,
	        String communityUserNickName, int[] communityAvatarAttributes,
	        boolean communityAliasVisible, boolean communityShowMe, int communityMapLayers, boolean allowSendEmail) {
	    return setRequestParams(subVersion, communityUserEmail, communityUserPassword, communityUserNickName,
	            communityAvatarAttributes, communityAliasVisible, communityShowMe, communityMapLayers, false, false, allowSendEmail);
	}
	
	private boolean setRequestParams(int subVersion, String communityUserEmail, String communityUserPassword,
			String communityUserNickName, int[] communityAvatarAttributes,
			boolean communityAliasVisible, boolean communityShowMe, int communityMapLayers,
			boolean communityShareWithTwitter, boolean communityShareWithFaceBook, boolean allowSendEmail) {
		m_subVersion = (byte) subVersion;

		setCommunityUserEmail(communityUserEmail);
		setCommunityUserPassword(communityUserPassword);
		m_communityUserNickName = communityUserNickName;
		// A null avatar list is replaced by the defaults, so writeBytes then sends the default
		// attributes, not a count of 0.
		m_communityAvatarAttributes = (communityAvatarAttributes == null) ? CommunityHandler.getInstance().getDefaultAvatarAttributes() : communityAvatarAttributes;
		m_communityAliasVisible = communityAliasVisible;
		m_communityShowMe = communityShowMe;
		m_communityMapLayers = communityMapLayers;
		m_communityShareWithTwitter = communityShareWithTwitter;
		m_communityShareWithFaceBook = communityShareWithFaceBook;
		m_communityAllowReceivingEmail = allowSendEmail;
		
		return true;
	}

	@Override
	public byte getType() {
		return 30;
	}

	@Override
	public byte getVersion() {
		return 1;
	}

	/**
	 * An empty message is returned unchanged and sent as plain text. Otherwise a non-null cached
	 * value is returned as is; only a null cache triggers encryption and Base64 encoding. A null
	 * message throws from equals.
	 */
	private String encryptMessage(String msg, String encMsg) throws Exception{
		/* encrypt with the public key, reusing an already encrypted value */
		String tempMsg = msg;
		if (!tempMsg.equals("")) {
			if (encMsg == null) {
				CryptoResource resource = IncaResourceManager.getInstance().getCrypto();
				byte[] encryptedInByte = Polaris.getInstance().m_sysServices.getEncryptedMsg(msg, resource.getPublicKey());
				encMsg = new String(Base64Coder.encode(encryptedInByte));
			}
			tempMsg = encMsg;
		}
		return tempMsg;
	}
	
	/**
	 * An IOException is rethrown. Any other exception, such as a failed encryption, is printed and
	 * gives false, possibly after some bytes were already written.
	 */
	@Override
	public boolean writeBytes(DataOutputStream sDos) throws IOException {
		try {
			sDos.writeByte(m_subVersion);

			// The result is stored back, so writing the same request again reuses the ciphertext
			// instead of encrypting once more.
			m_communityUserEmailEncrypted = encryptMessage(getCommunityUserEmail(), m_communityUserEmailEncrypted);
			sDos.writeUTF(m_communityUserEmailEncrypted);

			m_communityUserPasswordEncrypted = encryptMessage(getCommunityUserPassword(), m_communityUserPasswordEncrypted);
			sDos.writeUTF(m_communityUserPasswordEncrypted);
			
			sDos.writeUTF(m_communityUserNickName);

			sDos.writeBoolean(m_communityAliasVisible);
			sDos.writeBoolean(m_communityShowMe);

			sDos.writeInt(m_communityMapLayers);

			sDos.writeBoolean(m_communityShareWithTwitter);
			sDos.writeBoolean(m_communityShareWithFaceBook);
			
			if (m_communityAvatarAttributes != null) {
				sDos.writeInt(m_communityAvatarAttributes.length);
				for (int i=0; i < m_communityAvatarAttributes.length; i++) {
					sDos.writeInt(m_communityAvatarAttributes[i]);
				}
			} else {
				sDos.writeInt(0);
			}
			
			sDos.writeInt(m_communityUserID);

			m_communityUserNewPasswordEncrypted = encryptMessage(getCommunityUserNewPassword(), m_communityUserNewPasswordEncrypted);
			sDos.writeUTF(m_communityUserNewPasswordEncrypted);
			sDos.writeBoolean(m_communityAllowReceivingEmail);

			return true;
		} catch (IOException io) {
			throw io;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True only for sub-versions 1, 2 and 3.
	 */
	public boolean needParseOnResponce() {
		if (m_subVersion == 1 ||
			m_subVersion == 2 ||
			m_subVersion == 3) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return the m_communityUserEmail
	 */
	public String getCommunityUserEmail() {
		return m_communityUserEmail;
	}

	/**
	 * @param communityUserEmail the m_communityUserEmail to set
	 */
	public void setCommunityUserEmail(String communityUserEmail) {
		// The cache is cleared along with the value so the old ciphertext is never sent for a new
		// address.
		m_communityUserEmailEncrypted = null;
		m_communityUserEmail = communityUserEmail;
	}

	/**
	 * @return the m_communityUserNewPassword
	 */
	public String getCommunityUserNewPassword() {
		return m_communityUserNewPassword;
	}

	/**
	 * @param m_communityUserNewPassword the m_communityUserNewPassword to set
	 */
	public void setCommunityUserNewPassword(String m_communityUserNewPassword) {
		m_communityUserNewPasswordEncrypted = null;
		this.m_communityUserNewPassword = m_communityUserNewPassword;
	}

	/**
	 * @return the m_communityUserPassword
	 */
	private String getCommunityUserPassword() {
		return m_communityUserPassword;
	}

	/**
	 * @param communityUserPassword the m_communityUserPassword to set
	 */
	private void setCommunityUserPassword(String communityUserPassword) {
		m_communityUserPasswordEncrypted = null;
		this.m_communityUserPassword = communityUserPassword;
	}

}
