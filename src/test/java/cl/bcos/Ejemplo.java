package cl.bcos;

import org.apache.log4j.BasicConfigurator;

/**
 * Ejemplo de uso de la clase RSA.
 * Argumentos: carpeta de las llaves, prefijo del config.properties y texto a encriptar.
 */
public class Ejemplo {

	public static void main(String[] args) {
		BasicConfigurator.configure();

		// The constructor takes the prefix first and the folder second, so the command-line order
		// is swapped here.
		RSA rsa = new RSA(args[1], args[0]);
		rsa.generarKeysToFile();

		String encriptado = rsa.encryptData(args[2]);
		System.out.println("encryptData: " + encriptado);
		System.out.println("decryptData: " + rsa.decryptData(encriptado));

		encriptado = rsa.encryptarPorBloques(args[2]);
		System.out.println("encryptarPorBloques: " + encriptado);
		System.out.println("desencriptarPorBloques: " + rsa.desencriptarPorBloques(encriptado));

		// Builds keys in memory only; no folder or config.properties is read.
		RSA memoria = new RSA(1024);
		memoria.generarKeysToByteArray();
		System.out.println(new String(memoria.getPublicXML()));
	}
}
