/*
 * Builds one sample ticket with base fields, two roles and two extra entries, then prints its XML
 * three times: plain, with the sign flag set, and enveloped for the engine's own certificate.
 */
import com.fenvavia.security.SecurityEngineDeal;
import com.fenvavia.uums.beans.UUMSTicket;

import java.util.Hashtable;

/**
 * 示例：生成普通票据、签名票据和加密给引擎自身证书的票据
 */
public class TicketExample {
	public static void main(String[] args) throws Exception {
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
		extracts.put("UserIP", "127.0.0.1");
		ticket.setExtracts(extracts);

		System.out.println("普通票据：\n" + ticket.createXmlTicket());

		ticket.setSignFlag("1");
		System.out.println("签名票据：\n" + ticket.createXmlTicket());

		// Flags stay set between calls, so this output is also signed; enveloping needs both the
		// flag and a recipient certificate.
		ticket.setEncryptFlag("1");
		ticket.setServerCert(SecurityEngineDeal.getInstance().GetServerCertificate());
		System.out.println("加密票据：\n" + ticket.createXmlTicket());
	}
}
