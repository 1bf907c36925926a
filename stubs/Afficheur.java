// REMPLACANT (stand-in): un afficheur minimal; le vrai tableau d'affichage est hors de ce projet.
// Il s'inscrit comme "Afficheur" et imprime, a chaque tick, le compte des pieces recues dans "STATE=".
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.lang.acl.ACLMessage;

public class Afficheur extends Agent {
	
	protected void setup() {
		Livreur.inscrire( this, "Afficheur", null, null );
		
		addBehaviour( new CyclicBehaviour(this) {
			public void action() {
				ACLMessage msg = receive();
				if (msg == null) { block(); return; }
				String s = msg.getContent();
				if (s == null || !s.startsWith( "STATE=" )) return;
				int[] n = new int[3];   // A, C, B
				for (String p : s.substring( 6 ).split( "," ))
					if (p.length() > 0) n["ACB".indexOf( p.charAt( 0 ) )]++;
				System.out.println( getLocalName() + ": STATE robots=" + n[0] + " colis=" + n[1] + " charges=" + n[2] );
			}} );
	}
}
