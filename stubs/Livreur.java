// REMPLACANT (stand-in): un livreur minimal pour faire tourner le Controleur; les vrais livreurs
// sont les robots des equipes, hors de ce projet. Arguments: ownership [, nom local du partenaire
// a qui il revend les contrats gagnes]. Il mise peu, va chercher ses colis, les livre et revend.
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;
import jade.gui.GuiEvent;
import jade.lang.acl.ACLMessage;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Livreur extends JVGuiAgent {
	
	static final String NEGO = "NEGO_6802_H04";
	AID controleur;
	AID partenaire;
	int id;
	int argent = 20;
	int heure = 0;
	List contrats = new ArrayList();   // Contrat
	List charges = new ArrayList();    // Contrat charges
	Map offres = new HashMap();        // colisID -> Contrat offert par le partenaire
	Map mises = new HashMap();         // conversation du CFP -> mise
	
	protected void setup() {
		Object[] args = getArguments();
		if (args.length > 1) partenaire = new AID( (String)args[1], AID.ISLOCALNAME );
		while (searchDF( "Controleur" ).isEmpty())
			doWait( 500 );
		inscrire( this, "Livreur", (String)args[0], keys );
		
		addBehaviour( new CyclicBehaviour(this) {
			public void action() {
				ACLMessage msg = receive();
				if (msg == null) { block(); return; }
				try {
					traiter( msg );
				} catch(Exception e) { e.printStackTrace(); }
			}} );
	}
	
	protected void onGuiEvent(GuiEvent ev) {
	}
	
	// Inscription au DF: un service de ce type et, si keys, la cle publique ("publicKey", "K<cle>")
	static void inscrire(Agent a, String type, String ownership, Crypto keys) {
		DFAgentDescription dfd = new DFAgentDescription();
		dfd.setName( a.getAID() );
		ServiceDescription sd = new ServiceDescription();
		sd.setType( type );
		sd.setName( a.getLocalName() );
		sd.setOwnership( ownership );
		dfd.addServices( sd );
		if (keys != null) {
			ServiceDescription cle = new ServiceDescription();
			cle.setType( "publicKey" );
			cle.setName( "K" + keys.getPublicKey() );
			dfd.addServices( cle );
		}
		try {
			DFService.register( a, dfd );
		} catch(FIPAException fe) { fe.printStackTrace(); }
	}
	
	void traiter(ACLMessage msg) throws Exception {
		String s = msg.getContent();
		switch (msg.getPerformative()) {
		case ACLMessage.CFP:
			ACLMessage bid = msg.createReply();
			bid.setPerformative( ACLMessage.PROPOSE );
			int mise = Math.min( argent, 1 + rnd.nextInt( 5 ) );
			mises.put( msg.getConversationId(), Integer.valueOf( mise ) );
			bid.setContent( "" + mise );
			send( bid );
			break;
		case ACLMessage.ACCEPT_PROPOSAL:   // contract net ou "Pickup"
			Contrat c = (Contrat)msg.getContentObject();
			contrats.add( c );
			trace( "contrat " + c.id + " (" + msg.getProtocol() + ")" );
			if (msg.getProtocol().equals( "Pickup" )) break;
			argent -= ((Integer)mises.remove( msg.getConversationId() )).intValue();
			if (partenaire != null)
				revendre( c );
			break;
		case ACLMessage.PROPOSE:           // offre de revente du partenaire
			acheter( msg );
			break;
		case ACLMessage.CONFIRM:
			trace( "CONFIRM " + s );
			String[] f = s.split( "," );
			Integer colisID = Integer.valueOf( f[0] );
			if (f.length == 3) {
				contrats.add( offres.remove( colisID ) );
				argent = Integer.parseInt( f[2] );
			} else {
				for (Iterator it = contrats.iterator(); it.hasNext(); )
					if (((Contrat)it.next()).id == colisID) it.remove();
				argent = Integer.parseInt( f[1] );
			}
			break;
		case ACLMessage.INFORM:
			if (s.startsWith( "STATE=" )) {
				jouer( s.substring( 6 ).split( "," ) );
				break;
			}
			trace( s );
			if (s.startsWith( "ID=" )) {
				controleur = msg.getSender();
				id = Integer.parseInt( s.substring( 3 ).split( "," )[0] );
				argent = 20;
				contrats.clear();
				charges.clear();
			}
			break;
		case ACLMessage.FAILURE:
			trace( "FAILURE " + s );
		}
	}
	
	// Offre au partenaire: "acheteur,vendeur,colisID,px,py,dx,dy,prix,deadline/signatureVendeur"
	void revendre(Contrat c) {
		String data = partenaire.getLocalName() + "," + getLocalName() + "," + c.id + "," + c.pos.x + "," + c.pos.y + "," +
				c.dest.x + "," + c.dest.y + "," + (1 + c.value / 10) + "," + (heure + 20);
		ACLMessage offre = newMsg( ACLMessage.PROPOSE, data + "/" + keys.sign( data ), partenaire );
		offre.setProtocol( NEGO );
		send( offre );
	}
	
	// L'acheteur signe les memes donnees et demande le transfert au Controleur
	void acheter(ACLMessage msg) {
		String[] parts = msg.getContent().split( "/" );
		String[] a = parts[0].split( "," );
		int prix = Integer.parseInt( a[7] );
		if (controleur == null || prix > argent) return;
		offres.put( Integer.valueOf( a[2] ), new Contrat( Integer.parseInt( a[2] ), id, 0,
				new Point( Integer.parseInt( a[3] ), Integer.parseInt( a[4] ) ),
				new Point( Integer.parseInt( a[5] ), Integer.parseInt( a[6] ) ) ) );
		ACLMessage accept = newMsg( ACLMessage.ACCEPT_PROPOSAL, parts[0] + "/" + keys.sign( parts[0] ) + "," + parts[1], controleur );
		accept.setProtocol( NEGO );
		send( accept );
	}
	
	// STATE=jour,heure,x,y,<8 voisins>: charger, livrer, puis choisir une direction
	void jouer(String[] s) {
		heure = Integer.parseInt( s[1] );
		Point ici = new Point( Integer.parseInt( s[2] ), Integer.parseInt( s[3] ) );
		for (Iterator it = contrats.iterator(); it.hasNext(); ) {
			Contrat c = (Contrat)it.next();
			if (c.pos.equals( ici ) && !charges.contains( c )) charges.add( c );
		}
		boolean livrer = false;
		for (Iterator it = charges.iterator(); it.hasNext(); ) {
			Contrat c = (Contrat)it.next();
			if (c.dest.equals( ici )) {
				livrer = true;
				argent += c.value;
				it.remove();
				contrats.remove( c );
			}
		}
		if (livrer)
			send( newMsg( ACLMessage.REQUEST, "LIVRER", controleur ) );
		
		Point cible = new Point( 10, 10 );   // sinon, attendre au centre
		if (!charges.isEmpty())
			cible = ((Contrat)charges.get( 0 )).dest;
		else if (!contrats.isEmpty())
			cible = ((Contrat)contrats.get( 0 )).pos;
		int d = 8;
		for (int i=0; i<8; i++)
			if (s[4 + i].equals( "C-0" ) && charges.size() < 3) d = i;   // colis libre a cote
		if (d == 8 && !cible.equals( ici )) {
			d = direction( ici, cible );
			String v = s[4 + d];
			if (!v.equals( " " ) && !v.equals( "C-" + id )) {
				d = rnd.nextInt( 8 );
				if (!s[4 + d].equals( " " )) d = 8;
			}
		}
		if (d != 8)
			send( newMsg( ACLMessage.REQUEST, "MOVE=" + d, controleur ) );
	}
	
	// 0 1 2 / 7 . 3 / 6 5 4
	static int direction(Point de, Point a) {
		int dx = Integer.signum( a.x - de.x );
		int dy = Integer.signum( a.y - de.y );
		int[][] dirs = { { 0, 7, 6 }, { 1, 8, 5 }, { 2, 3, 4 } };
		return dirs[dx + 1][dy + 1];
	}
}
