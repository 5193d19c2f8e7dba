/*
 * Tests the RSA class's round trips against keys generated into a JUnit temporary folder.
 * generarLlaves writes a config.properties that maps the BCOS prefix to key file names and a
 * 1024-bit size, then builds an RSA from that prefix and folder and generates keys; most tests
 * start from it. The tests check the written key and XML files, in-memory keys, single and block
 * encryption, null results on failure, and a folder path that ends in a separator.
 */
package cl.bcos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RSATest {

	/**
	 * Each test gets a fresh folder that is deleted afterwards, so key files never leak between
	 * tests.
	 */
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/* Crea el config.properties del prefijo BCOS y genera sus llaves en la carpeta */
	private RSA generarLlaves() throws IOException {
		FileWriter config = new FileWriter(new File(carpeta.getRoot(), "config.properties"));
		// Every property name carries the BCOS prefix that is passed as the constructor's first
		// argument below.
		config.write("BCOS.PUBLIC_KEY_FILE=publica.key\nBCOS.PRIVATE_KEY_FILE=privada.key\nBCOS.RSA_KEY_BITS=1024\n");
		config.close();
		RSA rsa = new RSA("BCOS", carpeta.getRoot().getPath());
		rsa.generarKeysToFile();
		return rsa;
	}

	@Test
	public void generarKeysToFileEscribeLlavesYXml() throws IOException {
		generarLlaves();
		for (String nombre : new String[] { "publica.key", "privada.key", "publica.xml", "privada.xml" }) {
			assertTrue(nombre, new File(carpeta.getRoot(), nombre).length() > 0);
		}
	}

	@Test
	public void generarKeysToByteArrayLlenaLlavesYXml() {
		RSA rsa = new RSA(1024);
		rsa.generarKeysToByteArray();
		assertNotNull(rsa.getPublicKey());
		assertNotNull(rsa.getPrivateKey());
		assertTrue(new String(rsa.getPublicXML()).contains("<Modulus>"));
		assertTrue(new String(rsa.getPrivateXML()).contains("<D>"));
	}

	@Test
	public void encryptDataYDecryptData() throws IOException {
		RSA rsa = generarLlaves();
		assertEquals("hola mundo", rsa.decryptData(rsa.encryptData("hola mundo")));
	}

	@Test
	public void encriptarYDesencriptarPorBloques() throws IOException {
		RSA rsa = generarLlaves();
		StringBuilder texto = new StringBuilder();
		// The loop builds 290 characters: ten entries of 9 characters plus twenty of 10.
		for (int i = 0; i < 30; i++) {
			texto.append("bloque ").append(i).append(' ');
		}
		String encriptado = rsa.encryptarPorBloques(texto.toString());
		assertEquals(texto.toString(), rsa.desencriptarPorBloques(encriptado));
	}

	@Test
	public void errores() throws IOException {
		RSA rsa = generarLlaves();
		// Input that is not ciphertext yields null rather than an exception.
		assertNull(rsa.decryptData("no es un cifrado"));
		// config.properties has no OTRO entries, so encryption returns null.
		assertNull(new RSA("OTRO", carpeta.getRoot().getPath()).encryptData("hola"));
	}

	@Test
	public void carpetaConSeparadorFinal() throws IOException {
		RSA rsa = generarLlaves();
		// This instance reads the same key files despite the trailing separator, so the first
		// instance can decrypt its output.
		String encriptado = new RSA("BCOS", carpeta.getRoot().getPath() + File.separator).encryptData("hola");
		assertEquals("hola", rsa.decryptData(encriptado));
	}
}
