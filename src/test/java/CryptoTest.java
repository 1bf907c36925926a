import static org.junit.Assert.*;

import org.junit.Test;

public class CryptoTest {
	
	// Une signature ne vaut que pour ses donnees et la cle publique de son auteur
	@Test
	public void signature() {
		Crypto vendeur = new Crypto();
		Crypto autre = new Crypto();
		String data = "acheteur,vendeur,3,4,5,1,1,12,150";
		String signature = vendeur.sign( data );
		assertTrue( Crypto.checkSignature( signature, data, vendeur.getPublicKey() ) );
		assertFalse( Crypto.checkSignature( signature, data.replace( "12", "13" ), vendeur.getPublicKey() ) );
		assertFalse( Crypto.checkSignature( signature, data, autre.getPublicKey() ) );
		assertFalse( Crypto.checkSignature( autre.sign( data ), data, vendeur.getPublicKey() ) );
		assertFalse( Crypto.checkSignature( "abc", data, vendeur.getPublicKey() ) );
	}
}
