/*
 * Builds an XML login ticket from the user, department, system, role and extra fields held in this
 * bean. The ticket carries a 30-minute validity window, and SecurityEngineDeal can optionally sign
 * it, encrypt it, or both. Callers fill the fields through the setters, set signFlag or
 * encryptFlag to "1" (and serverCert for encryption), then call createXmlTicket. A failed signing
 * or encryption resets its flag to "0", so reading the flags after the call shows which steps were
 * actually applied.
 */
package com.fenvavia.uums.beans;

import com.fenvavia.security.SecurityEngineDeal;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 统一用户管理系统票据实例
 */
public class UUMSTicket implements Serializable {
	/**
	 * sign and encrypt overwrite this with the engine singleton, so a value given to setSafeengine
	 * is replaced whenever a ticket is signed or encrypted.
	 */
	private SecurityEngineDeal secengine = null;
	private String userUniqueID = null;
	private String userType = null;
	private String userCredenceType = null;
	private String departCode = null;
	private String systemCode = null;
	private Hashtable userRoles = null;
	private Hashtable extracts = null;
	private String ticketUrl = null;
	private String targetUrl=null;
	/**
	 * Only the exact string "1" enables signing; createXmlTicket sets it to "0" when signing
	 * fails.
	 */
	private String signFlag = null;// 1 签名

	/**
	 * Only the exact string "1" enables encryption; createXmlTicket sets it to "0" when encryption
	 * fails.
	 */
	private String encryptFlag = null;// 1 加密

	/**
	 * Passed to the engine's encryption call, so it must be set before createXmlTicket runs with
	 * encryptFlag "1".
	 */
	private String serverCert = null;

	/**
	 * Filled by sign from the engine's server certificate text, using the platform default
	 * charset.
	 */
	private byte[] localCert = null;

	private String loginName = null;

	private String userInOutFlag = null;

	private String userRealName = null;

	private String userUnitName = null;

	private String credenceLevel = "1";

	private String infoCode = null; // 用户票据验证标识码

	String userRealNameCN = "";
	String userRealNameEN = "";
	String userSex = "";
	String UserValidcertType = "";
	String UserValidcertNum = "";
	String UserPhone = "";
	String UserMobile = "";
	String UserEmail = "";
	String UserNation = "";
	String UserEduLevel = "";
	String UserOccupation = "";
	String UserAddress = "";
	String UserDepartment = "";
	String UserDepartCode = "";
	String UserFunction = "";
	String UserIP = "";
	String UserHostName = "";

	public String getDepartCode() {
		return departCode;
	}

	public void setDepartCode(String departCode) {
		this.departCode = departCode;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public String getUserCredenceType() {
		return userCredenceType;
	}

	public void setUserCredenceType(String userCredenceType) {
		this.userCredenceType = userCredenceType;
	}

	public Hashtable getUserRoles() {
		return userRoles;
	}

	public void setUserRoles(Hashtable userRoles) {
		this.userRoles = userRoles;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getUserUniqueID() {
		return userUniqueID;
	}

	public void setUserUniqueID(String userUniqueID) {
		this.userUniqueID = userUniqueID;
	}

	public Hashtable getExtracts() {
		return extracts;
	}

	public void setExtracts(Hashtable extracts) {
		this.extracts = extracts;
	}

	public String getTicketUrl() {
		return ticketUrl;
	}

	public void setTicketUrl(String ticketUrl) {
		this.ticketUrl = ticketUrl;
	}

	public String createXmlTicket() {

		String validateStart = "";
		String validateEnd = "";

		Date dateNow = new Date();
		// The format uses the default time zone, so a ticket made at 14:05:00 gets BeginTime
		// ending 140500 and EndTime ending 143500.
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
		validateStart = sf.format(dateNow);
		// 票据有效期 30 分钟
		Date dateEnd = new Date((dateNow.getTime()) + (30 * 60 * 1000));
		validateEnd = sf.format(dateEnd);

		// The declaration names GB2312, but the method returns a Java String, so whoever writes it
		// out as bytes must use that charset for the declaration to hold.
		String result = ("<?xml version=\"1.0\" encoding=\"GB2312\"?>");
		result = result + ("");
		result = result + ("<uams-ticket>");
		// 票据有效时间
		result = result + ("<valid-date>");
		// 用户登录时间
		result = result + ("<BeginTime>"
				+ validateStart + "</BeginTime>");
		// 票据有效结束时间
		result = result + ("<EndTime>"
				+ validateEnd + "</EndTime>");
		result = result + ("</valid-date>");

		result = result
				+ ("<base-info>");
		// escapeXml passes null through, and string concatenation then writes the literal text
		// "null" inside the element.
		result = result + ("<UserID>" + escapeXml(userUniqueID) + "</UserID>");
		result = result + ("<UserType>" + escapeXml(userType) + "</UserType>");
		result = result + ("<CredenceType>" + escapeXml(userCredenceType)
				+ "</CredenceType>");
		result = result + ("<DepartCode>" + escapeXml(departCode) + "</DepartCode>");
		result = result + ("<SystemCode>" + escapeXml(systemCode) + "</SystemCode>");
		result = result + ("</base-info>");

		result = result
				+ ("<role-infos>");
		// 角色获得
		if (userRoles != null) {
			// Keys are role codes and values are role names; both enumerations come from the same
			// unmodified table and are read in step, so each name is paired with its own code.
			Enumeration roleCodes = userRoles.keys();
			Enumeration roleNames = userRoles.elements();
			if (roleCodes != null && roleNames != null) {
				while (roleCodes.hasMoreElements()
						&& roleNames.hasMoreElements()) {
					// A value or key that is not a String throws ClassCastException, and that is
					// not caught here.
					String userRoleName = (String) roleNames.nextElement();
					String userRoleCode = (String) roleCodes.nextElement();
					result = result + ("<role-info>");
					result = result + ("<RoleName>"
							+ escapeXml(userRoleName) + "</RoleName>");
					result = result + ("<RoleCode>"
							+ escapeXml(userRoleCode) + "</RoleCode>");
					result = result + ("</role-info>");
				}
			}
		}
		result = result + ("</role-infos>");
		// 附加信息
		result = result + ("<append-info>");
		if (extracts != null) {
			// Each extracts key becomes an element name, so it must already be a valid XML name:
			// escaping &, < and > does not make it one.
			Enumeration values = extracts.elements();
			Enumeration keys = extracts.keys();
			while (values.hasMoreElements()) {
				String value = (String) values.nextElement();
				String key = escapeXml((String) keys.nextElement());
				result = result + ("<" + key + ">" + escapeXml(value) + "</" + key + ">");
			}
		}
		result = result + ("</append-info>");
		// 签名针对不含签名节点的完整票据
		String result2 = result + ("</uams-ticket>");
		String sig = "";
		try {
			if (signFlag != null && signFlag.equals("1")) {
				sig = this.sign(result2);

				// sign returns null on any engine error, so the ticket goes out unsigned.
				if (sig != null) {
					sig = "<Signature>" + sig;
					sig = sig + ("</Signature>");
				} else {
					sig = "";
					signFlag = "0";
				}
			}
		} catch (Exception e) {
			sig = "";
			signFlag = "0";
		}
		// The signature is placed just before the closing root tag.
		result = result + sig + ("</uams-ticket>");

		String encrypted = "";
		try {
			// Encryption covers the already-signed document; on failure the plain XML is returned,
			// so only encryptFlag tells the caller which form it received.
			if (encryptFlag != null && encryptFlag.equals("1")) {
				encrypted = this.encrypt(result);
				if (encrypted != null) {
					result = encrypted;
				} else {
					encryptFlag = "0";
				}
			}
		} catch (Exception e) {
			encryptFlag = "0";
		}

		return result;
	}



	public String getEncryptFlag() {
		return encryptFlag;
	}

	public void setEncryptFlag(String encryptFlag) {
		this.encryptFlag = encryptFlag;
	}

	public String getSignFlag() {
		return signFlag;
	}

	public void setSignFlag(String signFlag) {
		this.signFlag = signFlag;
	}

	/**
	 * Fetches the engine singleton and stores its server certificate in localCert before signing,
	 * so localCert is set even if signing then fails; any exception yields null.
	 */
	private String sign(String data) {
		try {
			secengine = SecurityEngineDeal.getInstance();
			localCert = secengine.GetServerCertificate().getBytes();
			data = secengine.SignedDataByP7_Sign(data);
		} catch (Exception e) {
			data = null;
		}
		return data;
	}

	/**
	 * Encrypts for serverCert; every exception is caught here and turned into null.
	 */
	private String encrypt(String data) throws Exception {
		try {
			secengine = SecurityEngineDeal.getInstance();
			data = secengine.EnvelopedData_Encrypt(data, serverCert);
		} catch (Exception e) {
			// 证书或者加密失败，返回 null，由调用方保留原数据
			data = null;
		}
		return data;
	}

	// XML 特殊字符转义
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The & must be replaced first so the & added by &lt; or &gt; is not escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, which is enough for element
		// text.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public String getServerCert() {
		return serverCert;
	}

	public void setServerCert(String serverCert) {
		this.serverCert = serverCert;
	}

	public byte[] getLocalCert() {
		return localCert;
	}

	public void setLocalCert(byte[] localCert) {
		this.localCert = localCert;
	}

	public String getUserRealName() {
		return userRealName;
	}

	public void setUserRealName(String userRealName) {
		this.userRealName = userRealName;
	}

	public String getUserInOutFlag() {
		return userInOutFlag;
	}

	public void setUserInOutFlag(String userInOutFlag) {
		this.userInOutFlag = userInOutFlag;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * Returns whatever sign or encrypt last stored, or the value set through setSafeengine.
	 */
	public SecurityEngineDeal getSafeengine() {
		return secengine;
	}

	public void setSafeengine(SecurityEngineDeal secengine) {
		this.secengine = secengine;
	}

	public String getCredenceLevel() {
		return credenceLevel;
	}

	public void setCredenceLevel(String credenceLevel) {
		this.credenceLevel = credenceLevel;
	}

	public String getUserUnitName() {
		return userUnitName;
	}

	public void setUserUnitName(String userUnitName) {
		this.userUnitName = userUnitName;
	}

	public String getInfoCode() {
		return infoCode;
	}

	public void setInfoCode(String infoCode) {
		this.infoCode = infoCode;
	}
	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

}
