import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.OneShotBehaviour;
import jade.domain.DFService;
import jade.lang.acl.ACLMessage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Agent des tests: s'inscrit au DF (Livreur avec sa cle publique, ou Afficheur), garde les messages
// recus et repond a chaque CFP par sa mise ("0": REFUSE).
public class Sonde extends Agent {
	
	final LinkedBlockingQueue<ACLMessage> recus = new LinkedBlockingQueue<ACLMessage>();
	final LinkedBlockingQueue<String> etats = new LinkedBlockingQueue<String>();   // les "STATE="
	final Crypto keys = new Crypto();
	final String type;
	volatile String mise = "0";
	
	Sonde(String type) {
		this.type = type;
	}
	
	protected void setup() {
		Livreur.inscrire( this, type, "Equipe-" + getLocalName(), keys );
		addBehaviour( new CyclicBehaviour(this) {
			public void action() {
				ACLMessage msg = receive();
				if (msg == null) { block(); return; }
				if (msg.getPerformative() == ACLMessage.CFP) {
					ACLMessage rep = msg.createReply();
					rep.setPerformative( mise.equals( "0" )? ACLMessage.REFUSE: ACLMessage.PROPOSE );
					rep.setContent( mise );
					send( rep );
				}
				if (msg.getPerformative() == ACLMessage.INFORM && msg.getContent().startsWith( "STATE=" ))
					etats.add( msg.getContent().substring( 6 ) );
				else
					recus.add( msg );
			}} );
	}
	
	// S'inscrire de nouveau, depuis le fil de l'agent
	void reinscrire() {
		addBehaviour( new OneShotBehaviour(this) {
			public void action() {
				try {
					DFService.deregister( myAgent );
				} catch(Exception e) { throw new RuntimeException( e ); }
				Livreur.inscrire( myAgent, type, "Equipe-" + getLocalName(), keys );
			}} );
	}
	
	// Le premier message recu de ce performatif dont le contenu commence ainsi; les autres sont jetes
	ACLMessage attendre(int performative, String debut, long ms) throws InterruptedException {
		long fin = System.currentTimeMillis() + ms;
		for (long reste = ms; reste > 0; reste = fin - System.currentTimeMillis()) {
			ACLMessage msg = recus.poll( reste, TimeUnit.MILLISECONDS );
			if (msg != null && msg.getPerformative() == performative && 
					(debut == null || (msg.getContent() != null && msg.getContent().startsWith( debut ))))
				return msg;
		}
		return null;
	}
	
	// Le prochain "STATE=" (sans "STATE="), decoupe aux virgules
	String[] etat() throws InterruptedException {
		etats.clear();
		return etats.poll( 5, TimeUnit.SECONDS ).split( "," );
	}
}
