/*
 * Loads one PKCS#12 key pair named by a classpath properties file and uses it to produce base64
 * DER output: the server certificate, CMS signed data over a string, and CMS enveloped data for a
 * given recipient certificate. getInstance builds the single shared engine lazily, and readResolve
 * maps any deserialized copy back to it so its transient key fields are filled.
 */
package com.fenvavia.security;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

/**
 * 安全引擎：服务器证书、PKCS#7 签名与数字信封
 */
public class SecurityEngineDeal implements Serializable {
	/**
	 * Signing and enveloping both encode their input with this charset, and characters it cannot
	 * map become replacement bytes, so such text is not kept.
	 */
	private static final String CHARSET = "GB2312";// 票据声明的编码

	/**
	 * Assigned only after the constructor returns, so a failed load leaves it null and the next
	 * getInstance call tries again.
	 */
	private static SecurityEngineDeal instance = null;

	// 密钥不随票据序列化，读回时取共享引擎
	private transient PrivateKey privateKey = null;

	private transient X509Certificate serverCert = null;

	private SecurityEngineDeal() throws Exception {
		Properties props = new Properties();
		try (InputStream in = SecurityEngineDeal.class.getResourceAsStream("/security.properties")) {
			props.load(in);
		}
		// The same password opens the store and the key entry.
		char[] password = props.getProperty("keystore.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = SecurityEngineDeal.class.getResourceAsStream(props.getProperty("keystore"))) {
			keyStore.load(in, password);
		}
		// Only the first alias is used, so a store with several entries uses whichever entry the
		// enumeration returns first.
		String alias = keyStore.aliases().nextElement();
		privateKey = (PrivateKey) keyStore.getKey(alias, password);
		serverCert = (X509Certificate) keyStore.getCertificate(alias);
	}

	public static synchronized SecurityEngineDeal getInstance() throws Exception {
		if (instance == null) {
			instance = new SecurityEngineDeal();
		}
		return instance;
	}

	/**
	 * Deserialization returns the shared engine instead of the stream copy, whose transient key
	 * fields would be null; a load failure is reported as InvalidObjectException.
	 */
	private Object readResolve() throws java.io.ObjectStreamException {
		try {
			return getInstance();
		} catch (Exception e) {
			throw new java.io.InvalidObjectException(e.getMessage());
		}
	}

	/**
	 * 服务器证书，DER 编码后 base64
	 */
	public String GetServerCertificate() throws Exception {
		return Base64.getEncoder().encodeToString(serverCert.getEncoded());
	}

	/**
	 * PKCS#7 签名（SHA256withRSA，含原文和服务器证书），DER 编码后 base64
	 */
	public String SignedDataByP7_Sign(String data) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
				.build("SHA256withRSA", privateKey, serverCert));
		generator.addCertificate(new JcaX509CertificateHolder(serverCert));
		// Passing true encapsulates the encoded text in the signed data, so a verifier can read it
		// back without a separate copy.
		byte[] signed = generator.generate(
				new CMSProcessableByteArray(data.getBytes(CHARSET)), true)
				.getEncoded(ASN1Encoding.DER);
		return Base64.getEncoder().encodeToString(signed);
	}

	/**
	 * PKCS#7 数字信封（AES 内容密钥，RSA 传递），cert 为接收方证书（DER 编码后 base64）
	 */
	public String EnvelopedData_Encrypt(String data, String cert) throws Exception {
		// The argument is base64-decoded and parsed as X.509; bad base64 or a non-certificate
		// throws before any encryption.
		X509Certificate recipient = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		// There is one recipient, and the random AES content key is wrapped with that
		// certificate's public key.
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
		byte[] enveloped = generator.generate(
				new CMSProcessableByteArray(data.getBytes(CHARSET)),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build())
				.toASN1Structure().getEncoded(ASN1Encoding.DER);
		return Base64.getEncoder().encodeToString(enveloped);
	}
}
