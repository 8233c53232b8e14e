/*
 * Tests ticket XML generation against the shared security engine: a plain ticket's content,
 * escaping and 30-minute validity; a signature that covers the ticket without its Signature
 * element; enveloping that happens only once a recipient certificate is set; and signing after a
 * Java serialization round trip. Each test builds its own ticket from newTicket, and the crypto
 * tests read keys from classpath resources.
 */
package com.fenvavia.uums.beans;

import com.fenvavia.security.SecurityEngineDeal;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Hashtable;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.*;

public class UUMSTicketTest {

	/**
	 * Shared fixture with five base fields, two roles keyed by role code and one extra entry.
	 */
	private static UUMSTicket newTicket() {
		UUMSTicket ticket = new UUMSTicket();
		ticket.setUserUniqueID("u0001");
		ticket.setUserType("1");
		ticket.setUserCredenceType("password");
		ticket.setDepartCode("D100");
		ticket.setSystemCode("S200");
		Hashtable roles = new Hashtable();
		roles.put("R01", "管理员");
		roles.put("R02", "审计员");
		ticket.setUserRoles(roles);
		Hashtable extracts = new Hashtable();
		extracts.put("LoginName", "zhangsan");
		ticket.setExtracts(extracts);
		return ticket;
	}

	/**
	 * Returns the text between the first open tag and the first close tag; a missing close tag
	 * makes indexOf return -1 and substring throw.
	 */
	private static String between(String s, String open, String close) {
		return s.substring(s.indexOf(open) + open.length(), s.indexOf(close));
	}

	@Test
	public void plainTicketHoldsValuesRolesExtrasAndThirtyMinutes() throws Exception {
		String xml = newTicket().createXmlTicket();
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"GB2312\"?><uams-ticket>"));
		assertTrue(xml.contains("<base-info><UserID>u0001</UserID><UserType>1</UserType>"
				+ "<CredenceType>password</CredenceType><DepartCode>D100</DepartCode>"
				+ "<SystemCode>S200</SystemCode></base-info>"));
		assertTrue(xml.contains("<RoleName>管理员</RoleName><RoleCode>R01</RoleCode>"));
		assertTrue(xml.contains("<RoleName>审计员</RoleName><RoleCode>R02</RoleCode>"));
		assertTrue(xml.contains("<append-info><LoginName>zhangsan</LoginName></append-info>"));
		assertFalse(xml.contains("<Signature>"));
		// Times are second-precision strings, and 30 * 60 * 1000 = 1,800,000 ms must separate
		// BeginTime and EndTime.
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
		long begin = sf.parse(between(xml, "<BeginTime>", "</BeginTime>")).getTime();
		long end = sf.parse(between(xml, "<EndTime>", "</EndTime>")).getTime();
		assertEquals(30 * 60 * 1000, end - begin);

		UUMSTicket marked = newTicket();
		// Values holding markup characters must be escaped: a parse that finds one UserID element
		// containing the raw text proves the embedded tags stayed text.
		marked.setUserUniqueID("a</UserID><UserID>b&c");
		marked.getExtracts().put("LoginName", "x<y>");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(marked.createXmlTicket())));
		assertEquals(1, doc.getElementsByTagName("UserID").getLength());
		assertEquals("a</UserID><UserID>b&c", doc.getElementsByTagName("UserID").item(0).getTextContent());
		assertEquals("x<y>", doc.getElementsByTagName("LoginName").item(0).getTextContent());
	}

	@Test
	public void signedTicketVerifiesOverTicketWithoutSignature() throws Exception {
		UUMSTicket ticket = newTicket();
		ticket.setSignFlag("1");
		String xml = ticket.createXmlTicket();
		assertEquals("1", ticket.getSignFlag());
		String sig = between(xml, "<Signature>", "</Signature>");
		CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(sig));
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getDecoder().decode(ticket.getLocalCert())));
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		String content = new String((byte[]) signed.getSignedContent().getContent(), "GB2312");
		// Removing the Signature element from the output must give the exact signed content, so
		// the signature is computed before that element is inserted.
		assertEquals(xml.replace("<Signature>" + sig + "</Signature>", ""), content);
	}

	@Test
	public void encryptedTicketOpensWithRecipientKeyOrStaysPlainWithoutCert() throws Exception {
		UUMSTicket ticket = newTicket();
		ticket.setSignFlag("1");
		ticket.setEncryptFlag("1");
		// Both flags are set but no recipient certificate yet, so the output stays readable XML
		// and is still signed.
		String plain = ticket.createXmlTicket();
		assertTrue(plain.startsWith("<?xml") && plain.contains("<Signature>"));

		// The flag is set again before the second call, so this run does not depend on its state
		// after the first call.
		ticket.setEncryptFlag("1");
		ticket.setServerCert(SecurityEngineDeal.getInstance().GetServerCertificate());
		String envelope = ticket.createXmlTicket();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// This key must pair with the engine's certificate for the envelope to open.
		keyStore.load(getClass().getResourceAsStream("/security.p12"), "changeit".toCharArray());
		PrivateKey key = (PrivateKey) keyStore.getKey("server", "changeit".toCharArray());
		RecipientInformation recipient = new CMSEnvelopedData(Base64.getDecoder().decode(envelope))
				.getRecipientInfos().getRecipients().iterator().next();
		String xml = new String(recipient.getContent(new JceKeyTransEnvelopedRecipient(key)), "GB2312");
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"GB2312\"?><uams-ticket>"));
		// The decrypted text ends with the Signature element, showing that signing happens before
		// enveloping.
		assertTrue(xml.contains("<RoleName>管理员</RoleName>") && xml.contains("</Signature></uams-ticket>"));
	}

	@Test
	public void signedTicketSerializesAndSignsAgain() throws Exception {
		UUMSTicket ticket = newTicket();
		ticket.setSignFlag("1");
		ticket.createXmlTicket();
		// The engine reference is non-null after signing, so the serialization below has to carry
		// or restore it.
		assertNotNull(ticket.getSafeengine());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(ticket);
		}
		// The read ticket must still produce a signature; an engine read from the stream is
		// replaced in readResolve by the shared one, whose keys are loaded.
		UUMSTicket read = (UUMSTicket) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("u0001", read.getUserUniqueID());
		assertTrue(read.createXmlTicket().contains("<Signature>"));
		assertEquals("1", read.getSignFlag());
	}
}
