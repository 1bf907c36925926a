import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

// Signatures RSA sur une petite cle: la cle publique est le module n (< 2^31), l'exposant public est fixe.
public class Crypto {
	
	static final BigInteger E = BigInteger.valueOf( 65537 );
	private BigInteger n;
	private BigInteger d;   // la cle privee
	
	public Crypto() {
		SecureRandom rnd = new SecureRandom();
		BigInteger p, q, phi;
		do {
			p = BigInteger.probablePrime( 15, rnd );
			q = BigInteger.probablePrime( 15, rnd );
			phi = p.subtract( BigInteger.ONE ).multiply( q.subtract( BigInteger.ONE ) );
		} while (p.equals( q ) || !phi.gcd( E ).equals( BigInteger.ONE ));
		n = p.multiply( q );
		d = E.modInverse( phi );
	}
	
	public int getPublicKey() {
		return n.intValue();
	}
	
	public String sign(String data) {
		return hash( data, n ).modPow( d, n ).toString();
	}
	
	// Vrai seulement si la signature a ete faite sur ces donnees avec la cle privee de publicKey
	public static boolean checkSignature(String signature, String data, int publicKey) {
		try {
			BigInteger n = BigInteger.valueOf( publicKey );
			BigInteger s = new BigInteger( signature );
			return s.signum() >= 0 && s.compareTo( n ) < 0 && s.modPow( E, n ).equals( hash( data, n ) );
		} catch(Exception e) {
			return false;
		}
	}
	
	static BigInteger hash(String data, BigInteger n) {
		try {
			byte[] h = MessageDigest.getInstance( "SHA-256" ).digest( data.getBytes( StandardCharsets.UTF_8 ) );
			return new BigInteger( 1, h ).mod( n );
		} catch(Exception e) {
			throw new RuntimeException( e );
		}
	}
}
