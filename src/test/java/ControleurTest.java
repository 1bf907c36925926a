/*
 * Runs one whole competition in a JADE main container inside the test JVM, with a real Controleur
 * and three Sonde agents. The tests steer it the way the window would, by posting GuiEvents with
 * the same codes, and also by sending messages in the probes' names. They check the results in the
 * GUI table model, in the status text and in the messages each probe queues. Static fields carry
 * results from one test to the next (robotId, the contracts, the confirmation, the money after
 * delivery), so a test run alone or out of order fails.
 */
import static org.junit.Assert.*;

import jade.core.Agent;
import jade.core.Profile;
import jade.core.ProfileImpl;
import jade.core.Runtime;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.gui.GuiEvent;
import jade.lang.acl.ACLMessage;
import jade.wrapper.AgentContainer;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Un concours en mode "test" a la vitesse 4 (3 jours de 200 heures de 100 ms): les tests se suivent
// dans l'ordre des noms, sur le meme concours. "robot" et "acheteur" sont des Livreurs, "ecran" un Afficheur.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControleurTest {
	
	static Controleur controleur = new Controleur();
	static Sonde robot = new Sonde( "Livreur" );
	static Sonde acheteur = new Sonde( "Livreur" );
	static Sonde ecran = new Sonde( "Afficheur" );
	/**
	 * A bare agent that the test thread uses only as the caller for DF searches.
	 */
	static Agent chercheur = new Agent();
	static int robotId;
	static Contrat achat;         // le contrat gagne par l'acheteur
	static String confirmation;   // CONFIRM de la revente a l'acheteur
	static Contrat vendu;         // le contrat gagne par le robot, puis revendu a l'acheteur
	static Contrat ramasse;       // le colis sans proprietaire ramasse par le robot
	static int livre;             // l'argent du robot apres sa livraison
	
	@BeforeClass
	public static void plateforme() throws Exception {
		// Port 1299 on localhost. NO_MTP opens no message transport, so every message stays inside
		// this JVM.
		ProfileImpl p = new ProfileImpl( "localhost", 1299, null );
		p.setParameter( Profile.NO_MTP, "true" );
		AgentContainer conteneur = Runtime.instance().createMainContainer( p );
		conteneur.acceptNewAgent( "controleur", controleur ).start();
		conteneur.acceptNewAgent( "chercheur", chercheur ).start();
		// The probes start only after the Controleur shows up in the DF. The loop checks every 100
		// ms and has no time limit.
		while (DFService.search( chercheur, service( "Controleur" ) ).length == 0)
			Thread.sleep( 100 );
		conteneur.acceptNewAgent( "robot", robot ).start();
		conteneur.acceptNewAgent( "acheteur", acheteur ).start();
		conteneur.acceptNewAgent( "ecran", ecran ).start();
	}
	
	static DFAgentDescription service(String type) {
		DFAgentDescription dfd = new DFAgentDescription();
		ServiceDescription sd = new ServiceDescription();
		sd.setType( type );
		dfd.addServices( sd );
		return dfd;
	}
	
	/**
	 * Imitates the window's own posting: the source is myGui and at most one string parameter is
	 * added, e.g. commande(12, "3") selects trace level 3.
	 */
	static void commande(int type, String parametre) {
		GuiEvent ev = new GuiEvent( controleur.myGui, type );
		if (parametre != null) ev.addParameter( parametre );
		controleur.postGuiEvent( ev );
	}
	
	/**
	 * Finds the row whose column 1 equals the name. With no such row it returns null, and argent
	 * then fails with a NullPointerException when unboxing.
	 */
	static Object colonne(String nom, int col) {
		for (int i=0; i<controleur.myGui.dataModel.getRowCount(); i++)
			if (controleur.myGui.dataModel.getValueAt( i, 1 ).equals( nom ))
				return controleur.myGui.dataModel.getValueAt( i, col );
		return null;
	}
	
	static int argent(String nom) {
		return ((Integer)colonne( nom, 3 )).intValue();
	}
	
	/**
	 * A split STATE carries x in field 2 and y in field 3. The eight neighbour cells follow from
	 * index 4 on, in the order set by Livreur.direction.
	 */
	static Point position(String[] etat) {
		return new Point( Integer.parseInt( etat[2] ), Integer.parseInt( etat[3] ) );
	}
	
	// Mene le robot sur la case cible
	static void marcher(Point cible) throws Exception {
		String[] etat = robot.etat();
		// Sends at most 80 moves, waiting for a fresh STATE after each one. From (3,3) towards
		// (5,3), direction gives dx=1, dy=0, so dirs[2][1] = 3. If that neighbour is not " " and
		// is not the target itself, up to 8 random directions are tried, and the last one is sent
		// even if it is still blocked.
		for (int n = 0; n < 80 && !position( etat ).equals( cible ); n++) {
			int d = Livreur.direction( position( etat ), cible );
			for (int essai = 0; essai < 8 && !etat[4 + d].equals( " " ) && 
					!controleur.nextPoint( position( etat ), d ).equals( cible ); essai++)
				d = (int)(Math.random() * 8);   // contourner
			// The message is built with the controller's helper but sent by the robot, so the
			// robot is its sender.
			robot.send( controleur.newMsg( ACLMessage.REQUEST, "MOVE=" + d, controleur.getAID() ) );
			etat = robot.etat();
		}
		assertEquals( cible, position( etat ) );
	}
	
	@Test
	public void a_inscriptionDuControleur() throws Exception {
		assertTrue( controleur.myGui.isVisible() );
		DFAgentDescription[] dfds = DFService.search( chercheur, service( "Controleur" ) );
		assertEquals( controleur.getAID(), dfds[0].getName() );
		String services = "";
		for (Iterator it = dfds[0].getAllServices(); it.hasNext(); ) {
			ServiceDescription sd = (ServiceDescription)it.next();
			services += sd.getType() + ":" + sd.getName() + ":" + sd.getOwnership() + ";";
		}
		assertTrue( services, services.contains( "Controleur:Controleur v1.0:Prof6802;" ) );
		// The key service's name is "K" followed by the modulus from Crypto.getPublicKey.
		assertTrue( services, services.contains( "publicKey:K" + controleur.keys.getPublicKey() + ":" ) );
	}
	
	@Test
	public void b_inscriptionDesLivreurs() throws Exception {
		// Before the start, the last two fields are 7,600. After d_demarrer switches to test mode
		// they become 3,200.
		String id = robot.attendre( ACLMessage.INFORM, "ID=", 5000 ).getContent();
		assertTrue( id, id.matches( "ID=\\d+,\\d+,\\d+,7,600" ) );
		// "ID=4,..." loses "ID=" and its first comma field gives 4.
		robotId = Integer.parseInt( id.substring( 3 ).split( "," )[0] );
		assertNotNull( acheteur.attendre( ACLMessage.INFORM, "ID=", 5000 ) );
		assertEquals( 2, controleur.myGui.dataModel.getRowCount() );
		assertEquals( Integer.valueOf( robotId ), colonne( "robot", 0 ) );
		assertEquals( "Equipe-robot", colonne( "robot", 2 ) );
		
		// reinscrire deregisters and registers again on the agent's own thread. The same id must
		// come back and no third row may appear.
		robot.reinscrire();   // redemarre: le meme id
		// The prefix is cut to the length of the first ID message, which is enough because the id
		// is the same.
		assertEquals( "ID=" + robotId + ",", robot.attendre( ACLMessage.INFORM, "ID=", 5000 ).getContent().substring( 0, id.indexOf( ',' ) + 1 ) );
		assertEquals( 2, controleur.myGui.dataModel.getRowCount() );
	}
	
	@Test
	public void c_niveauDeTrace() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream traces = new ByteArrayOutputStream();
		// Traces printed on any thread are captured until the finally block restores System.out,
		// even when an assertion fails.
		System.setOut( new PrintStream( traces, true ) );
		try {
			commande( 12, "3" );
			acheteur.reinscrire();
			acheteur.attendre( ACLMessage.INFORM, "ID=", 5000 );
			assertFalse( traces.toString().contains( "acheteur registered in DF" ) );
			commande( 12, "1" );
			acheteur.reinscrire();
			acheteur.attendre( ACLMessage.INFORM, "ID=", 5000 );
			assertTrue( traces.toString().contains( "acheteur registered in DF" ) );
		} finally {
			System.setOut( out );
		}
	}
	
	@Test
	public void d_demarrer() throws Exception {
		// The widgets change on the Swing thread before the start command. Selecting "4" also
		// makes the combo box's listener post event 13.
		SwingUtilities.invokeAndWait( () -> {
			controleur.myGui.test.setSelected( true );
			controleur.myGui.vitesse.setSelectedItem( "4" );
		} );
		commande( 10, null );
		String id = robot.attendre( ACLMessage.INFORM, "ID=", 5000 ).getContent();
		assertTrue( id, id.matches( "ID=" + robotId + ",\\d+,\\d+,3,200" ) );
		// Waiting for one STATE makes sure the ticks have begun before the status and the date are
		// read.
		robot.etat();
		assertTrue( controleur.myGui.status.getText().contains( "Max de colis: " ) );
		assertTrue( controleur.myGui.date.getText().startsWith( "Jour 1, heure " ) );
	}
	
	@Test
	public void e_afficheur() throws Exception {
		String etat = String.join( ",", ecran.etat() );
		// The Afficheur state holds an "A-<id>-x-y" piece for the robot, anywhere in the list.
		assertTrue( etat, etat.matches( "(.*,)?A-" + robotId + "-\\d+-\\d+(,.*)?" ) );
	}
	
	// Le contrat va a la plus haute mise que son livreur peut payer
	@Test
	public void f_vente() throws Exception {
		robot.mise = "50";   // plus que ses $20
		acheteur.mise = "3";
		ACLMessage cfp = acheteur.attendre( ACLMessage.CFP, "CONTRACT=", 10000 );
		ACLMessage accept = acheteur.attendre( ACLMessage.ACCEPT_PROPOSAL, null, 5000 );
		achat = (Contrat)accept.getContentObject();
		assertEquals( "fipa-contract-net", cfp.getProtocol() );
		assertEquals( "CONTRACT=" + achat.id, cfp.getContent() );
		assertNotNull( robot.attendre( ACLMessage.REJECT_PROPOSAL, null, 1000 ) );
		// The acheteur's bid of 3, taken from its $20, leaves 17.
		assertEquals( 17, argent( "acheteur" ) );
		
		robot.mise = "5";
		acheteur.mise = "x";   // pas un nombre: ignoree
		// The next CFP should go to the robot at 5, which leaves it 20 - 5 = 15.
		accept = robot.attendre( ACLMessage.ACCEPT_PROPOSAL, null, 10000 );
		// With a bid of "0" the probes REFUSE every later CFP.
		robot.mise = acheteur.mise = "0";
		assertEquals( robotId, ((Contrat)accept.getContentObject()).owner );
		assertEquals( 15, argent( "robot" ) );
		vendu = (Contrat)accept.getContentObject();
	}
	
	// Une direction hors de 0-7 ne deplace pas
	@Test
	public void g_deplacement() throws Exception {
		String[] etat = robot.etat();
		// Picks the first free neighbour so the move cannot be blocked.
		int d = 0;
		while (!etat[4 + d].equals( " " )) d++;
		robot.send( controleur.newMsg( ACLMessage.REQUEST, "MOVE=" + d, controleur.getAID() ) );
		Point ici = position( etat );
		Point la = position( robot.etat() );
		assertEquals( new Point( Controleur.newX( ici.x, d ), Controleur.newY( ici.y, d ) ), la );
		// A tick with no MOVE leaves the position as it was.
		assertEquals( la, position( robot.etat() ) );
		
		robot.send( controleur.newMsg( ACLMessage.REQUEST, "MOVE=9", controleur.getAID() ) );
		// After each bad MOVE, one STATE lets a tick pass before the position is checked.
		robot.etat();
		robot.send( controleur.newMsg( ACLMessage.REQUEST, "MOVE=x", controleur.getAID() ) );
		robot.etat();
		assertEquals( la, position( robot.etat() ) );
	}
	
	/**
	 * The text has the same layout as Livreur.revendre uses: buyer, seller, colisID, px, py, dx,
	 * dy, price, deadline. After "/" come the buyer's signature and the robot's signature. The
	 * acheteur sends it, and px lets a test give a wrong position.
	 */
	static void revendre(String acheteurNom, Crypto cleAcheteur, int px, int prix, int deadline) throws Exception {
		String data = acheteurNom + ",robot," + vendu.id + "," + px + "," + vendu.pos.y + "," + 
				vendu.dest.x + "," + vendu.dest.y + "," + prix + "," + deadline;
		ACLMessage msg = controleur.newMsg( ACLMessage.ACCEPT_PROPOSAL, 
				data + "/" + cleAcheteur.sign( data ) + "," + robot.keys.sign( data ), controleur.getAID() );
		msg.setProtocol( "NEGO_6802_H04" );
		acheteur.send( msg );
	}
	
	static String erreurs() throws Exception {
		// The error list goes to the seller, the robot. If none arrives within 2 s, getContent
		// throws a NullPointerException.
		return robot.attendre( ACLMessage.FAILURE, null, 2000 ).getContent();
	}
	
	// Les erreurs d'une revente, puis une revente valide
	@Test
	public void h_revente() throws Exception {
		int x = vendu.pos.x;
		// Each call below changes one thing from the valid resale at the end (a foreign key, an
		// unknown buyer, deadline 0, a price of 100, x + 1, no signatures) and expects its own
		// list of codes.
		revendre( "acheteur", new Crypto(), x, 5, 150 );
		assertEquals( "acheteur,robot,5", erreurs() );
		revendre( "inconnu", acheteur.keys, x, 5, 150 );
		assertEquals( "inconnu,robot,8,0", erreurs() );
		revendre( "acheteur", acheteur.keys, x, 5, 0 );
		assertEquals( "acheteur,robot,3", erreurs() );
		revendre( "acheteur", acheteur.keys, x, 100, 150 );
		assertEquals( "acheteur,robot,1", erreurs() );
		revendre( "acheteur", acheteur.keys, x + 1, 5, 150 );
		assertEquals( "acheteur,robot,4", erreurs() );
		ACLMessage sansSignature = controleur.newMsg( ACLMessage.ACCEPT_PROPOSAL, "acheteur,robot", controleur.getAID() );
		sansSignature.setProtocol( "NEGO_6802_H04" );
		acheteur.send( sansSignature );
		assertEquals( "acheteur,robot,0,9,3", erreurs() );
		
		revendre( "acheteur", acheteur.keys, x, 5, 150 );
		// The robot, at $15, receives the price of 5 and reports 20. The acheteur, at $17, pays 5
		// and is left with 12.
		assertEquals( vendu.id + ",20", robot.attendre( ACLMessage.CONFIRM, null, 1000 ).getContent() );
		confirmation = acheteur.attendre( ACLMessage.CONFIRM, null, 1000 ).getContent();
		assertEquals( vendu.id + "," + vendu.value + ",12", confirmation );
		assertEquals( 20, argent( "robot" ) );
	}
	
	// Un colis que personne n'a devient celui du robot qui y passe
	@Test
	public void i_ramassage() throws Exception {
		Point colis = null;
		// Scans up to 100 Afficheur states for a "C-0-x-y" piece. If none is found, colis stays
		// null and marcher fails.
		for (int n = 0; n < 100 && colis == null; n++)
			for (String piece : ecran.etat())
				if (piece.startsWith( "C-0-" ))
					colis = new Point( Integer.parseInt( piece.split( "-" )[2] ), Integer.parseInt( piece.split( "-" )[3] ) );
		marcher( colis );
		ACLMessage pickup = robot.attendre( ACLMessage.ACCEPT_PROPOSAL, null, 1000 );
		assertEquals( "Pickup", pickup.getProtocol() );
		ramasse = (Contrat)pickup.getContentObject();
		assertEquals( robotId, ramasse.owner );
		assertEquals( colis, ramasse.pos );
		// Once picked up, the parcel shows as a "B-<id>-x-y-0" piece at the same cell.
		assertTrue( Arrays.asList( ecran.etat() ).contains( "B-" + robotId + "-" + colis.x + "-" + colis.y + "-0" ) );
	}
	
	// LIVRER ailleurs qu'a la destination ne rapporte rien
	@Test
	public void j_livraison() throws Exception {
		int avant = argent( "robot" );
		robot.send( controleur.newMsg( ACLMessage.REQUEST, "LIVRER", controleur.getAID() ) );
		// Two STATEs let the LIVRER request be handled before the money is read.
		robot.etat();
		robot.etat();
		assertEquals( avant, argent( "robot" ) );
		
		marcher( ramasse.dest );
		robot.send( controleur.newMsg( ACLMessage.REQUEST, "LIVRER", controleur.getAID() ) );
		robot.etat();
		robot.etat();
		livre = argent( "robot" );
		// At the destination, the parcel's value is added to the money exactly once.
		assertEquals( avant + ramasse.value, livre );
		assertFalse( String.join( ",", ecran.etat() ).contains( "B-" + robotId + "-" ) );
	}
	
	// Plus de 3 heures sur un coin de livraison: $10 d'amende et deplace
	@Test
	public void k_amende() throws Exception {
		String[] etat = robot.etat();
		// Waits at most 10 ticks for the robot to be moved off the delivery cell.
		for (int n = 0; n < 10 && position( etat ).equals( ramasse.dest ); n++)
			etat = robot.etat();
		assertNotEquals( ramasse.dest, position( etat ) );
		assertEquals( livre - 10, argent( "robot" ) );
		assertTrue( controleur.myGui.status.getText().contains( "AMENDE pour blockage ($10): robot" ) );
	}
	
	@Test
	public void l_vitesse() throws Exception {
		commande( 13, "0" );
		// The first STATE after a speed change lets the change take effect before a tick is timed:
		// at least 800 ms at speed 0, under 500 ms at speed 4.
		robot.etat();
		long t = System.currentTimeMillis();
		robot.etat();
		assertTrue( System.currentTimeMillis() - t >= 800 );
		commande( 13, "4" );
		robot.etat();
		t = System.currentTimeMillis();
		robot.etat();
		assertTrue( System.currentTimeMillis() - t < 500 );
	}
	
	// Contrats non livres debites, points, et plus de vente jusqu'au jour suivant
	@Test
	public void m_finDeJournee() throws Exception {
		// Waits up to 30 s for the day's end.
		String stop = robot.attendre( ACLMessage.INFORM, "STOP=", 30000 ).getContent();
		controleur.nColis = 0;   // la vente pourrait reprendre: seul l'arret de sellB l'empeche
		// The acheteur had 12 after the resale, and the value of both undelivered contracts is
		// taken off. For example, values 8 and 6 leave 12 - 8 - 6 = -2.
		int argentAcheteur = Integer.parseInt( confirmation.split( "," )[2] ) - achat.value - vendu.value;
		assertTrue( stop, stop.contains( "acheteur/" + argentAcheteur ) );
		// Keeps only the number, possibly negative, that follows "robot/" in the STOP text.
		int argentRobot = Integer.parseInt( stop.replaceAll( ".*robot/(-?\\d+).*", "$1" ) );
		// A team gets a point if its money is at least this value: half the two teams' total,
		// rounded toward zero, minus 1.
		int moyenne = (argentRobot + argentAcheteur) / 2 - 1;
		assertEquals( (argentRobot >= moyenne)? 2: 1, colonne( "robot", 6 ) );   // + 1: une livraison
		assertEquals( (argentAcheteur >= moyenne)? 1: 0, colonne( "acheteur", 6 ) );
		
		// Reads messages until the next ID= opens a new day, and none of them may be a CFP. A 15 s
		// wait with no message makes m null and the loop throws.
		for (ACLMessage m = robot.recus.poll( 15, TimeUnit.SECONDS ); !String.valueOf( m.getContent() ).startsWith( "ID=" ); 
				m = robot.recus.poll( 15, TimeUnit.SECONDS ))
			assertNotEquals( ACLMessage.CFP, m.getPerformative() );
	}
	
	@Test
	public void n_finDeCompetition() throws Exception {
		String fin = robot.attendre( ACLMessage.INFORM, "FIN=", 70000 ).getContent();
		// Each team appears in FIN as name/total/points, matching columns 5 and 6 of its table
		// row.
		assertTrue( fin, fin.contains( "robot/" + colonne( "robot", 5 ) + "/" + colonne( "robot", 6 ) ) );
		assertTrue( fin, fin.contains( "acheteur/" + colonne( "acheteur", 5 ) + "/" + colonne( "acheteur", 6 ) ) );
		Thread.sleep( 500 );   // le statut suit l'envoi de FIN=
		assertTrue( controleur.myGui.status.getText().contains( "Fin de Competition" ) );
	}
}
