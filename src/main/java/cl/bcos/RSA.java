/*
 * Generates RSA key pairs and encrypts or decrypts strings with PKCS#1 v1.5 padding through the
 * BouncyCastle lightweight API, using Base64 key files whose paths come from a properties file.
 * The (prefix, path) constructor reads config.properties under path and sets both key-file paths
 * and the key size. The int constructor sets only the key size, which is all
 * generarKeysToByteArray needs; that method fills the byte-array fields read by the getters.
 * generarKeysToFile writes the XML files and then the Base64 X.509 public and PKCS#8 private key
 * files, and the encrypt and decrypt methods read those files back on every call. The generation
 * and crypto methods catch and log their errors, leaving files or fields unset or returning null.
 */
package cl.bcos;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * @category Manejo de la libreria BouncyCastle.
 * 
 */
public class RSA {
	
	private static final Logger Log = Logger.getLogger(RSA.class);
	
	/* Ruta o Path de almacenamiento de las llaves */
	private String PATH = "";

	/* Variables para realizar el manejo de las llaves publica y privada */
	private String PUBLIC_KEY_FILE		= null;
	private String PRIVATE_KEY_FILE 	= null;
	/**
	 * Key size in bits passed to KeyPairGenerator.initialize; it stays 0 if the configured value
	 * cannot be parsed, and generation then fails and is logged.
	 */
	private int RSA_KEY_BITS			= 0;
	
	/* Variables de configuración del tipo RSA */
	private final String properties = "config.properties";
	/**
	 * Inside the instance code the name RSA refers to this field, so getInstance(RSA) receives the
	 * string "RSA" and not the class.
	 */
	private final String RSA 		= "RSA";
	
	/* Variables de manejo de las llaves como arreglo de bytes */
	private byte[] publicKey	= null;
	/**
	 * Set only by generarKeysToByteArray, and null until it succeeds; the getters return these
	 * arrays themselves.
	 */
	private byte[] privateKey	= null;
	private byte[] publicXML	= null;
	private byte[] privateXML	= null;
	
	/* Constructor con parametros */
	public RSA(String prefix, String path) {
		// Appends a trailing separator so that PATH + file name points inside the directory, e.g.
		// "/keys" becomes "/keys/".
		this.PATH = path;
		if(!path.endsWith(File.separator)){
			this.PATH = path+File.separator;
		}
		Log.info(PATH);
		// Must run after PATH is normalized, because every path built from the configuration is
		// PATH plus a configured name.
		cargarConfig(prefix);
	}
	
	/**
	 * Leaves both key-file paths null, so only the byte-array generation is backed by this
	 * constructor's state.
	 */
	public RSA(int RSA_KEY_BITS) {
		this.RSA_KEY_BITS = RSA_KEY_BITS;
	}

	/* Carga la configuración del archivo properties */
	private final void cargarConfig(String prefix){
		Properties prop = new Properties();
		InputStream input = null;

		System.out.println(prefix);
		System.out.println( PATH + properties);
		
		try {
			input = new FileInputStream( PATH + properties);
			prop.load(input);
			// With prefix "app" the key read is "app.PUBLIC_KEY_FILE"; a missing property yields
			// null, and the path then ends in the text "null".
			PUBLIC_KEY_FILE		= PATH + prop.getProperty(prefix + ".PUBLIC_KEY_FILE");
			PRIVATE_KEY_FILE	= PATH + prop.getProperty(prefix + ".PRIVATE_KEY_FILE");
			// A missing or non-numeric value throws NumberFormatException, which the catch logs;
			// the two paths already assigned keep their values.
			RSA_KEY_BITS   		= Integer.parseInt(prop.getProperty(prefix + ".RSA_KEY_BITS"));
		} catch (Exception ex) {
			Log.error("cargarConfig: "+ex.getMessage());
		} finally {
			if(input!=null){
				try {
					input.close();
				} catch (IOException e) {
					Log.error("cargarConfig: "+e.getMessage());
				}
			}
		}	  
	}
	
	/**
	 * Retorna la llave publica
	 * @return : byte[] 
	 */
	public byte[] getPublicKey() {
		return publicKey;
	}
	
	/**
	 * Retorna la llave privada
	 * @return : byte[] 
	 */
	public byte[] getPrivateKey() {
		return privateKey;
	}
	
	/**
	 * Retorna el XML de la llave privada
	 * @return : byte[] 
	 */
	public byte[] getPrivateXML() {
		return privateXML;
	}

	/**
	 * Retorna el XML de la llave publica
	 * @return : byte[] 
	 */
	public byte[] getPublicXML() {
		return publicXML;
	}
	
	/**
	 * Genera el XML a partir de la llave privada
	 * @param privKey
	 */
	private void generarXmlKeyToFile(RSAPrivateCrtKey privKey) {

		try {
			// Reads every CRT component from the private key, so one key is enough to build both
			// the public and the private XML.
			BigInteger n= privKey.getModulus();
			BigInteger e= privKey.getPublicExponent();
			BigInteger d= privKey.getPrivateExponent();
			BigInteger p= privKey.getPrimeP();
			BigInteger q= privKey.getPrimeQ();
			BigInteger dp= privKey.getPrimeExponentP();
			BigInteger dq= privKey.getPrimeExponentQ();
			BigInteger inverseQ= privKey.getCrtCoefficient();

			// The public document holds only Modulus and Exponent; the private one adds P, Q, DP,
			// DQ, InverseQ and D in that order.
			StringBuffer publica = new StringBuffer();
			publica.append("<RSAKeyValue>\n");
			write(publica,"Modulus", n);
			write(publica,"Exponent", e);
			publica.append("</RSAKeyValue>");

			StringBuffer privada = new StringBuffer();
			privada.append("<RSAKeyValue>\n");
			write(privada,"Modulus", n);
			write(privada,"Exponent", e);
			write(privada,"P", p);
			write(privada,"Q", q);
			write(privada,"DP", dp);
			write(privada,"DQ", dq);
			write(privada,"InverseQ", inverseQ);
			write(privada,"D", d);
			privada.append("</RSAKeyValue>");
			
			// Derives the XML name by replacing every ".key" in the path, e.g. "pub.key" becomes
			// "pub.xml"; a name without ".key" is unchanged, so generarKeysToFile later overwrites
			// that file with the Base64 key.
			saveXmlKeys(PUBLIC_KEY_FILE.replace(".key", ".xml"), publica.toString().trim());
			saveXmlKeys(PRIVATE_KEY_FILE.replace(".key", ".xml"), privada.toString().trim());
			
		} catch (Exception e) {
			Log.error("generarXmlKeyToFile: "+e.getMessage());
		}
	}
	
	/**
	 * Genera el XML a partir de la llave privada
	 * @param privKey
	 */
	private void generarXmlKeyBytes(RSAPrivateCrtKey privKey) {
		
		try {
			// Builds the same two documents as generarXmlKeyToFile but keeps them in memory as
			// UTF-8 bytes.
			BigInteger n= privKey.getModulus();
			BigInteger e= privKey.getPublicExponent();
			BigInteger d= privKey.getPrivateExponent();
			BigInteger p= privKey.getPrimeP();
			BigInteger q= privKey.getPrimeQ();
			BigInteger dp= privKey.getPrimeExponentP();
			BigInteger dq= privKey.getPrimeExponentQ();
			BigInteger inverseQ= privKey.getCrtCoefficient();
			StringBuffer publica = new StringBuffer();
			publica.append("<RSAKeyValue>\n");
			write(publica,"Modulus", n);
			write(publica,"Exponent", e);
			publica.append("</RSAKeyValue>");
			StringBuffer privada = new StringBuffer();
			privada.append("<RSAKeyValue>\n");
			write(privada,"Modulus", n);
			write(privada,"Exponent", e);
			write(privada,"P", p);
			write(privada,"Q", q);
			write(privada,"DP", dp);
			write(privada,"DQ", dq);
			write(privada,"InverseQ", inverseQ);
			write(privada,"D", d);
			privada.append("</RSAKeyValue>");
			
			publicXML = publica.toString().getBytes("UTF-8");
			privateXML = privada.toString().getBytes("UTF-8");
			
		} catch (Exception e) {
			Log.error("generarXmlKeyBytes: "+e.getMessage());
		}
	}
	
	/**
	 * Transforma un BigInteger en un string en formato Base64 en ASCII
	 * @param bigInt
	 * @return : String
	 * @throws UnsupportedEncodingException
	 */
	private String encode(BigInteger bigInt) throws UnsupportedEncodingException	{
		// encodeInteger writes the magnitude as unsigned big-endian bytes with no sign byte, then
		// Base64-encodes it; Base64 output is plain ASCII, so the charset loses nothing.
		return new String(Base64.encodeInteger(bigInt), "ASCII");
	}
	
	/**
	 * Genera en un StringBuffer de forma XML las llaves
	 * @param builder
	 * @param tag
	 * @param bigInt
	 */
	private void write(StringBuffer builder, String tag, BigInteger bigInt) {
		try {
			// Each element sits on its own tab-indented line; for an exponent of 65537 the line is
			// "\t<Exponent>AQAB</Exponent>\n".
			builder.append("\t<");
			builder.append(tag);
			builder.append(">");
			builder.append(encode(bigInt));				
			builder.append("</");
			builder.append(tag);
			builder.append(">");
			builder.append("\n");			
		} catch (Exception e) {
			// If encoding fails after the opening tag was appended, the builder keeps that partial
			// element.
			Log.error("write: "+e.getMessage());
		}
	}
		
	/**
	 * Genera las llaves y las almacena en archivos
	 */
	public void generarKeysToFile() {

		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(RSA);
			// A key size of 0 makes initialize throw, so nothing is generated or written.
			keyPairGenerator.initialize(RSA_KEY_BITS);
			KeyPair keyPair = keyPairGenerator.generateKeyPair();
			Key pubKey = keyPair.getPublic();
			// The cast needs a CRT key, since the XML builders read the primes and CRT exponents;
			// any other key type throws ClassCastException, which is logged, and nothing is
			// written.
			RSAPrivateCrtKey privKey = (RSAPrivateCrtKey) keyPair.getPrivate();
			
			// The XML files are written before the .key files, so a .key file always overwrites an
			// XML file that shares its name.
			generarXmlKeyToFile(privKey);
			
			BufferedWriter out = new BufferedWriter(new FileWriter(PUBLIC_KEY_FILE));
			// getEncoded gives the DER X.509 SubjectPublicKeyInfo, the form
			// PublicKeyFactory.createKey reads back in the encrypt methods.
			out.write(Base64.encodeBase64String(pubKey.getEncoded()));
			out.close();
			out = new BufferedWriter(new FileWriter(PRIVATE_KEY_FILE));
			// The private key is stored as Base64 of its PKCS#8 encoding, the form
			// PrivateKeyFactory.createKey expects in the decrypt methods.
			out.write(Base64.encodeBase64String(privKey.getEncoded()));
			out.close();

		} catch (Exception e) {
			Log.error("generarKeysToFile: "+e.getMessage());
		}
	}
	
	/**
	 * Genera las llaves y las almacena en arreglos de bytes
	 */
	public void generarKeysToByteArray(){
		
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(RSA);
			keyPairGenerator.initialize(RSA_KEY_BITS);
			KeyPair keyPair = keyPairGenerator.generateKeyPair();
			PublicKey pubKey = keyPair.getPublic();
			RSAPrivateCrtKey privKey = (RSAPrivateCrtKey) keyPair.getPrivate();
			
			generarXmlKeyBytes(privKey);
			
			// The fields hold the Base64 text as bytes, not the raw DER encoding.
			publicKey = Base64.encodeBase64(pubKey.getEncoded());
			privateKey = Base64.encodeBase64(privKey.getEncoded());

		} catch (Exception e) {
			Log.error("generarKeysToByteArray: "+e.getMessage());
		}
	}
	
	/**
	 * Almacena la información entregada en archivos
	 * @param fileName
	 * @param content
	 * @throws IOException
	 */
	private void saveXmlKeys(String fileName, String content) throws IOException {
		BufferedWriter bw = null;
		try {
			// FileWriter truncates an existing file, so regenerating replaces the old XML.
			bw = new BufferedWriter(new FileWriter(fileName));
			bw.write(content);
			bw.flush();
		} catch (Exception e) {
			Log.error("saveXmlKeys: "+e.getMessage());
		}  finally {
			if (bw != null) {
				// close may throw IOException, which propagates to generarXmlKeyToFile and is
				// logged there.
				bw.close();
			}
		}
	}
	
	/**
	 * Encripta la entrada y la retorna String
	 * @param data
	 * @return : String
	 */
	public String encryptData(String data){
		
		String encryptedData = null;
		
		try {
			
			Log.info("encryptData");
			Log.info("Llave Publica: "+PUBLIC_KEY_FILE);
			
			// addProvider returns -1 and adds nothing when a provider of that name is already
			// installed, so repeated calls do not stack providers.
			Security.addProvider(new BouncyCastleProvider());

			System.out.println(PUBLIC_KEY_FILE);

			String key =  readFileAsString(PUBLIC_KEY_FILE);
			AsymmetricKeyParameter pubKey = PublicKeyFactory.createKey(Base64.decodeBase64(key));
			
			AsymmetricBlockCipher e = new RSAEngine();
			// The PKCS#1 wrapper adds v1.5 padding and caps the input at modulus bytes minus 11,
			// which is 245 bytes for a 2048-bit key.
			e = new PKCS1Encoding(e);

			e.init(true, pubKey);
			// Uses the platform default charset, which decryptData also uses to rebuild the
			// string.
			byte[] dataToEncrypt = data.getBytes();			
			// Input longer than one block throws DataLengthException, and the method returns null;
			// encryptarPorBloques splits such input.
			byte[] encodedCipher = e.processBlock(dataToEncrypt, 0, dataToEncrypt.length);
			// One 2048-bit block is 256 bytes, which becomes 344 Base64 characters.
			encryptedData = new String(Base64.encodeBase64(encodedCipher), "ASCII");

		} catch (Exception e) {
			Log.error("encryptData: "+e.getMessage());
			e.printStackTrace();
		}

		return encryptedData;
	}
		
	/**
	 * Desencripta la entrada y la retorna String
	 * @param data
	 * @return : String
	 */
	public String decryptData(String data){

		String outputData = null;		
		
		try {
			
			Log.info("decryptData("+data+")");
			Log.info("Llave Privada: "+PRIVATE_KEY_FILE);
			
			Security.addProvider(new BouncyCastleProvider());
			
			String key =  readFileAsString(PRIVATE_KEY_FILE);
			AsymmetricKeyParameter privKey = PrivateKeyFactory.createKey(Base64.decodeBase64(key));
			AsymmetricBlockCipher e = new RSAEngine();
			e = new PKCS1Encoding(e);

			// false selects decryption with the private key; the wrapper checks and strips the
			// PKCS#1 padding.
			e.init(false, privKey);
			byte[] messageBytes = Base64.decodeBase64(data);
			byte[] decryptedBytes = e.processBlock(messageBytes, 0, messageBytes.length);
			outputData = new String(decryptedBytes);

		} catch (Exception e) {
			Log.error("decryptData: "+e.getMessage());
		}

		return outputData;
	}

	/**
	 * Encripta la entrada y la retorna String, utilizando bloques
	 * @param data
	 * @return : String
	 */
	public String encryptarPorBloques(String data){
		
		String encryptedData = null;
		
		try {
		
			Security.addProvider(new BouncyCastleProvider());
			
			String key = readFileAsString(PUBLIC_KEY_FILE);
			
			AsymmetricKeyParameter pubKey = PublicKeyFactory.createKey(Base64.decodeBase64(key));
			
			AsymmetricBlockCipher e = new RSAEngine();
			
			e = new PKCS1Encoding(e);

			e.init(true, pubKey);
			
			byte[] dataToEncrypt 		= data.getBytes();
			
			byte[] encodedCipher 		= null;

			// Input that fits in one block goes to encryptData, which reads the key file again.
			if( dataToEncrypt.length > e.getInputBlockSize() ){

				int start 		= 0;
				// For encryption this is modulus bytes minus 11, e.g. 245 for a 2048-bit key; each
				// chunk encrypts to one full modulus-length block of 256 bytes.
				int chunkSize 	= e.getInputBlockSize();
				// Example: 500 bytes with chunkSize 245 gives ceil(500/245) = 3 chunks.
				int numChunks	= (int) Math.ceil((double) dataToEncrypt.length / chunkSize);
				
				// The first block is encrypted before the loop, so appendArray always gets a
				// non-null array to extend.
				encodedCipher	= e.processBlock(dataToEncrypt, start, chunkSize);

				start += chunkSize;

				for(int i = 1; i < numChunks; i++){

					if( i+1 == numChunks ){

						// The last chunk takes the remainder, 500 - 490 = 10 bytes in the example;
						// when the length is an exact multiple, the remainder equals chunkSize.
						int chSize = dataToEncrypt.length - start;
						
						byte[] chunk = e.processBlock(dataToEncrypt, start, chSize);
						
						encodedCipher = appendArray(encodedCipher,chunk);
						
						start += chSize;

					}else{

						byte[] chunk = e.processBlock(dataToEncrypt, start, chunkSize);
						
						encodedCipher = appendArray(encodedCipher,chunk);
						
						start += chunkSize;
					}
				}
				
				// In the example, 3 blocks of 256 bytes give 768 bytes, which become 1024 Base64
				// characters.
				encryptedData = new String(Base64.encodeBase64(encodedCipher), "ASCII");

			}else{
				
				encryptedData = this.encryptData(data);
			}
			
		} catch (Exception e) {
			
			Log.error("encryptarPorBloques: "+e.getMessage());

		}

		return encryptedData;
	}

	/**
	 * Desencripta la entrada y la retorna String, utilizando bloques
	 * @param data
	 * @return : String
	 */
	public String desencriptarPorBloques(String data){
		
		String outputData = null;
		
		try {
			
			Security.addProvider(new BouncyCastleProvider());

			String key = readFileAsString(PRIVATE_KEY_FILE);
			
			AsymmetricKeyParameter privKey = PrivateKeyFactory.createKey(Base64.decodeBase64(key));
			AsymmetricBlockCipher e = new RSAEngine();
			e = new PKCS1Encoding(e);

			e.init(false, privKey);

			byte[] messageBytes			= Base64.decodeBase64(data);
			byte[] decryptedBytes 		= null;

			// For decryption the input block size is the full modulus length, 256 bytes for a
			// 2048-bit key, matching each block written by encryptarPorBloques; 768 bytes split
			// into 3 blocks.
			if( messageBytes.length > e.getInputBlockSize() ){

				int start 		= 0;
				int chunkSize 	= e.getInputBlockSize();
				int numChunks	= (int) Math.ceil((double) messageBytes.length / chunkSize);
				
				decryptedBytes	= e.processBlock(messageBytes, start, chunkSize);

				start += chunkSize;

				for(int i = 1; i < numChunks; i++){

					if( i+1 == numChunks ){

						// For ciphertext from encryptarPorBloques this remainder is a full
						// 256-byte block.
						int chSize = messageBytes.length - start;
						
						byte[] chunk = e.processBlock(messageBytes, start, chSize);
						
						decryptedBytes = appendArray(decryptedBytes,chunk);
						
						start += chSize;

					}else{

						byte[] chunk = e.processBlock(messageBytes, start, chunkSize);
						
						decryptedBytes = appendArray(decryptedBytes,chunk);
						
						start += chunkSize;
					}
				}
				
				// The decrypted chunks are joined in order, and the result is read with the
				// platform default charset, mirroring the encrypt side.
				outputData = new String(decryptedBytes);

			}else{
				
				// A single block is handed to decryptData, which decodes the Base64 input again.
				outputData = decryptData(data);
			}

		} catch (Exception e) {
			Log.error("desencriptarPorBloques: "+e.getMessage());
		}

		return outputData;
	}
	
	/* Lee el archivo para obtener las llaves */
	private String readFileAsString(String filePath) throws IOException {
		
		StringBuffer fileData = new StringBuffer();
		// FileReader uses the default charset, which does not matter here because the key files
		// hold only Base64 ASCII.
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		
		while ((numRead = reader.read(buf)) != -1) {
			
			fileData.append(buf, 0, numRead);
			buf = new char[1024];
		}
		
		reader.close();
		// A trailing newline in the returned text does not matter, because the callers'
		// decodeBase64 skips characters outside the Base64 alphabet.
		return fileData.toString();
	}
	
	/* Permite procesar bloques de bytes en la encripción/desencripción */
	private byte[] appendArray(byte[] start, byte[] end){
		
        // Copies start and then end into a new array, e.g. 256 + 256 bytes give a 512-byte array
        // with end beginning at index 256.
        byte[] toReturn = new byte[start.length + end.length];
        
        for (int i = 0; i < start.length; i++) {
                toReturn[i] = start[i];
                
        }
        for (int i = 0; i < end.length; i++) {
                toReturn[i + start.length] = end[i];
        }
        
        return toReturn;
	}
}
