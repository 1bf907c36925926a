/*
 * Runs a multi-day parcel-delivery competition on a 20-by-20 grid. It registers itself in the DF,
 * subscribes to DF notifications for delivery and display agents, and records each delivery agent
 * as a Robot placed on the grid. A GUI start command calls Start, which rebuilds the grid and
 * launches three behaviours: SellingBehaviour auctions parcels by contract net at random
 * intervals, HandleRequests applies MOVE and LIVRER requests, and DisplayBehaviour moves each
 * robot one step per tick and broadcasts state. TransactionChecker validates signed parcel resales
 * between robots. When heure reaches NHEURES, endDay scores the day and either schedules the next
 * Start or awards final points.
 */
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.Behaviour;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.TickerBehaviour;
import jade.core.behaviours.WakerBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.SearchConstraints;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;
import jade.gui.GuiEvent;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.proto.ContractNetInitiator;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class Controleur extends JVGuiAgent implements Constants6802 {
	
	/**
	 * Number of days in the competition. endDay compares jour against it, and it is sent to every
	 * robot in the ID message. Start lowers it to 3 when test mode is selected on the first day.
	 */
	private int NJOURS = 7; // Duree normale d'une competition
	/**
	 * Ticks ("hours") per day. DisplayBehaviour ends the day when heure reaches it, and Start
	 * divides it to derive TA.
	 */
	private int NHEURES = 600;
	
	final String VERSION = "Controleur v1.0";   
	protected transient TableauControle myGui;        // my GUI...
	/**
	 * Type of the last GUI event received; see onGuiEvent for the codes.
	 */
	private int command = 10;  // la cmd de la gui

	/**
	 * One Robot per registered delivery agent. addLivreur adds entries, and a re-registering AID
	 * reuses its existing Robot. The GUI table is built over this same list.
	 */
	private ArrayList livreurs = new ArrayList();     // Holds agent.Robot objs
	/**
	 * AIDs of display agents. It is filled by searchDF at the end of setup and then by
	 * RegistrationNotification, and DisplayBehaviour sends the whole-board STATE message to every
	 * one of them.
	 */
	private Set afficheurs;
	/**
	 * Two batches of contract-net initiators. SellingBehaviour removes the older batch from the
	 * agent once the newer one grows past 5.
	 */
	List cn1 = new ArrayList();
	List cn2 = new ArrayList();
	
	/**
	 * Linear search by AID that returns null for an unregistered sender. Callers that dereference
	 * the result rely on the sender being a known robot.
	 */
	Robot findRobot(AID aid) {
		for (Iterator i = livreurs.iterator(); i.hasNext(); ) {
			Robot r = (Robot)i.next();
			if (r.aid.equals(aid)) return r;
		}
		return null;
	}
	
	/**
	 * Looks a robot up by local name. TransactionChecker uses it with names taken from message
	 * content.
	 */
	Robot findRobot(String name) {
		for (Iterator i = livreurs.iterator(); i.hasNext(); ) {
			Robot r = (Robot)i.next();
			if (r.nom.equals(name)) return r;
		}
		return null;
	}

	/**
	 * Pieces to draw for display agents: robots and parcels lying on the grid. placer and
	 * Colis.place add to it, and a robot picking a parcel up removes that parcel.
	 */
	Set props = new HashSet();
	/**
	 * Incremented per parcel sold, decremented per delivery, and reset to 0 by Start. Once it
	 * reaches maxColis, SellingBehaviour skips new sales.
	 */
	int nColis = 0;   // current number of colis in game
	int maxColis = 20;
	/**
	 * Upper bound, in game hours, of the random delay between two sales. Start recomputes it each
	 * day.
	 */
	int TA = 10;
	/**
	 * Per-robot parcel caps, shuffled once in initialisation. Day j uses MaxN[j % 7], so the caps
	 * vary from one day to the next.
	 */
	int [] MaxN = { 2, 3, 4, 5, 6, 7, 8 };
	
	/**
	 * Milliseconds per game hour, taken from the GUI speed. It sets the DisplayBehaviour period
	 * and scales the sale delays.
	 */
	int tick = 500;  // Duree d'une 'heure'
	int jour = 0;
	int heure = 0;
	
	/**
	 * Kept so that a speed change can reset the ticker period. sellB and reqB are kept so that
	 * endDay can remove them.
	 */
	TickerBehaviour tickB;
	Behaviour sellB;
	Behaviour reqB;
	
	// ------------------------------------------------------------
	// efface le tableau et le reaffiche, indique qu'on est pret.
	// ------------------------------------------------------------
	protected void setup() {
		// initialisation must run first so that the forbidden and penalty zones exist before any
		// robot is placed.
		initialisation();
		myGui = new TableauControle(this, livreurs);    
		myGui.setVisible(true);				// Initialize GUI show and ready
		
		// The controller's own entry in the DF. register also attaches a Livreur-typed service and
		// a publicKey service to this same entry.
		ServiceDescription sd = new ServiceDescription() ;
		sd.setType( "Controleur" );
		sd.setName( VERSION );
		sd.setOwnership( "Prof6802" );
		register( sd );
		
		DFAgentDescription dfd = new DFAgentDescription();
		ServiceDescription sd2 = new ServiceDescription();
		
		sd2.setType("Livreur");
		dfd.addServices(sd2);
		
		// Both subscriptions go to the default DF. RegistrationNotification consumes every reply,
		// because it matches any message from the DF.
		SearchConstraints ALL = new SearchConstraints();
		ALL.setMaxResults( new Long(1) );
		sendMessage( DFService.createSubscriptionMessage(this, getDefaultDF(),  
				dfd, ALL));
		
		// The same description object is reused with its single service switched to Afficheur,
		// producing a second subscription for display agents.
		sd2.setType("Afficheur");
		sendMessage( DFService.createSubscriptionMessage(this, getDefaultDF(),  
				dfd, ALL));
		
		// This behaviour only blocks and never reads the queue.
		addBehaviour( new CyclicBehaviour(this) {
			public void action() {
				block();
			}} );
		
		// Notifications de l'AMS: recues et ignorees
		addBehaviour( new CyclicBehaviour(this) {
			public void action() {
				// AMS FAILURE messages are taken off the queue and discarded so they do not linger
				// among other messages.
				ACLMessage msg = receive(MessageTemplate.and(MessageTemplate.MatchSender(getAMS()),
						MessageTemplate.MatchPerformative(ACLMessage.FAILURE)));
				if (msg != null) {
				}
				block();
			}} );
		
		addBehaviour( new RegistrationNotification(this, this));
		addBehaviour( new TransactionChecker(this, this));
		// afficheurs is assigned while setup is still running. The added behaviours only start
		// after setup returns, so RegistrationNotification never sees a null set.
		afficheurs = searchDF( "Afficheur" );
	}
	
	// 20 x 20 cases en general
	void initialisation() {
		// Each makeXZ call reserves a 2x2 block in one corner; for example (1,1) covers x and y
		// from 1 to 2. placer and Colis.place never put anything there, but robots may walk in.
		// The four corner cells are the delivery destinations, and doMove fines a robot that stays
		// on one of them for too long.
		makeXZ(1, 1); makeXZ(1, 19); makeXZ(19, 1); makeXZ(19, 19);
		penaltyZone.add( new Point(1, 1) );
		penaltyZone.add( new Point(1, 20) );
		penaltyZone.add( new Point(20, 1) );
		penaltyZone.add( new Point(20, 20) );
		// Melanger le tableau
		for (int i=0; i<MaxN.length; i++) {
			// Each slot is swapped with a randomly chosen slot, so the order of daily caps changes
			// from run to run.
			int x = rnd.nextInt( MaxN.length );
			int val = MaxN[x];
			MaxN[x] = MaxN[i];
			MaxN[i] = val;
		}
	}
		
	/**
	 * Starts a day: advances jour, rebuilds the board, sets that day's parcel cap and sale pacing,
	 * resets and re-informs every robot, then adds the three daily behaviours.
	 */
	void Start() {
		// Demarrage d'une nouvelle journee
		jour++;
		heure = 0;
		tick = getVitesse( myGui.getVitesse() );
		// Test mode is read only on day 1, so it shortens the entire competition to 3 days of 200
		// hours each.
		if (jour == 1 && myGui.test.isSelected()) {
			NJOURS = 3;
			NHEURES = 200;		
		}
		
		// Drains the queue so that requests left over from the previous day are not applied to the
		// new one.
		flushMessages();
		// A fresh grid drops every piece from the previous day. All border cells share a single
		// Mur instance.
		grille = new Piece[22][22];  // Le mur autour (0 et 21)
		Piece mur = new Mur();
		for (int i=0; i<22; i++) {
			grille[0][i] = grille[21][i] = mur;
			grille[i][0] = grille[i][21] = mur;
		}
		// Robots re-enter props and the grid through reset, which calls placer after this clear.
		props.clear();
		nColis = 0;
		
		int cmax = MaxN[ jour % MaxN.length ];
		// An empty robot list counts as 1 so that maxColis is never 0, which would divide by zero
		// in TA. Example: cmax 5 with 3 robots gives maxColis 15, and TA = 1 + min(20, 600/45) = 1
		// + 13 = 14 hours.
		maxColis = cmax * ((livreurs.isEmpty())? 1: livreurs.size());// Un moyenne de N/agent.
		TA = 1 + Math.min(20, NHEURES / (3 * maxColis));          // (en heures)
		myGui.alertResponse("Max de colis: " + cmax);
		trace( 3, "oo MaxColis/Agent: " + cmax + "\n");

		for (Iterator it = livreurs.iterator(); it.hasNext();) {
			Robot r = (Robot) it.next();
			r.reset();
			// Same ID format as the registration acknowledgement: id, x, y, days, hours.
			ACLMessage msg = newMsg( ACLMessage.INFORM, "ID="+r.id+","+r.position.x+","+r.position.y+","+NJOURS+","+NHEURES, r.aid );
			send(msg);
		}

		// The first sale fires after 1000 ms. Each SellingBehaviour then schedules its successor.
		addBehaviour(sellB = new SellingBehaviour(this, this, 1000));
		addBehaviour(tickB = new DisplayBehaviour(this, this, tick));
		addBehaviour(reqB = new HandleRequests(this, this));
	}
		
	// fin de journee: Evaluer et afficher les resultats
	void endDay() {
		// Closes a day. It stops sales and requests, charges undelivered parcels, awards daily
		// points, and sends the ranking. It then either finishes the competition or schedules the
		// next day. DisplayBehaviour removes itself after calling this.
		String result = "";
		String summary = "";
		removeBehaviour(sellB);
		removeBehaviour(reqB);
		int sum = 0;
		for (Iterator it = livreurs.iterator(); it.hasNext();) {
			Robot r = (Robot) it.next();
			// Robot.endDay charges unfinished contracts and adds the day's money to cumul_argent.
			r.endDay();                  // A reorganiser, r.fixeArgent...
			sum += r.argent;
		}
		myGui.alertResponse("Fin de Journee");
		
		int avg = 0;
		if (!livreurs.isEmpty()) 
			avg = (sum / livreurs.size()) - 1;
		for (Iterator it = livreurs.iterator(); it.hasNext();) {
			Robot r = (Robot) it.next();
			if (r.argent >= avg) {
				r.points++;
			}
		}
		
		// Ranked copy, richest first. The STOP message lists name/money pairs in that order, for
		// example STOP=b/50,c/35,a/20.
		ArrayList srt = sort(livreurs);

		trace( 3, "" );
		trace( 3, "----------- Resultats - Jour " + jour + " ------" );
		for (Iterator it = srt.iterator(); it.hasNext();) {
			Robot r = (Robot) it.next();
			trace( 3, r.nom + " : $" + r.argent );
			if (result.length() > 0) result = result + ",";
			result += r.nom + "/" + r.argent;
		}
		sendToLivreurs( newMsg( ACLMessage.INFORM, "STOP=" + result) );
		
		if (jour == NJOURS) {
			trace( 3, "" );
			trace( 3, "----------- Fin de competition ------------ " );
			// Points supplementaires, selon l'avoir cumule.
			ArrayList srt2 = sort2(livreurs);
			// srt2 is sorted by cumul_argent in descending order, so element 0 holds the best
			// cumulative total. This step needs at least one robot.
			int bestCumulAvoir = ((Robot)srt2.get(0)).cumul_argent;
			int allocation = 10;
			for (Iterator it = srt2.iterator(); it.hasNext();) {
				Robot r = (Robot) it.next();
				int pts = 10 * r.cumul_argent / bestCumulAvoir;
				// A robot receives the larger of its rank allocation (10 for first place, then 9,
				// 8 and so on) and its share of the best total scaled to 10. Example: best 200, a
				// second-ranked robot with 150 gets pts 7 and allocation 9, so it gains 9.
				r.points += Math.max( allocation, pts );
				if (summary.length() > 0) summary = summary + ",";
				summary += r.nom + "/" + r.cumul_argent + "/" + r.points;
				trace( 3, r.nom + " : $" + r.cumul_argent + ", " +r.points + " points." );
				allocation--;
			}
			sendToLivreurs( newMsg( ACLMessage.INFORM, "FIN=" + summary) );
			myGui.alertResponse("Fin de Competition");
		} else 
			addBehaviour( new WakerBehaviour(this, 10000)  // Prochaine journee dans 10 sec
					{
					protected void handleElapsedTimeout() {
						Start();
					}
				} );
		updateGui();
	}
	
	
	
	
	// Traitement de L'abonnement au DF
	static class RegistrationNotification extends CyclicBehaviour {
		/**
		 * Handles DF subscription notifications. Each described agent is classified by its
		 * services. A Livreur becomes a Robot and receives an ID reply; an Afficheur is added to
		 * afficheurs. When an agent lists both types, the type met last wins.
		 */
		private final Controleur controleur;

		RegistrationNotification(Controleur controleur, Agent a) {
			super(a);
			this.controleur = controleur;
		}

		@Override
		public void action() {
			// Takes any message sent by the DF, not only notifications for one of the two
			// subscriptions.
			ACLMessage msg = controleur.receive( MessageTemplate.MatchSender( controleur.getDefaultDF() ));
			if (msg != null) {
				try {
					DFAgentDescription[] dfds = DFService.decodeNotification(msg.getContent());
					for(int i=0; i<dfds.length; ++i) {
						DFAgentDescription dfd = dfds[i];
						
						AID agentID = dfd.getName();
						controleur.trace( agentID.getLocalName() + " registered in DF" );
						
						// When the agent publishes no publicKey service, an empty key reaches the
						// Robot constructor, which reports it as malformed and leaves key at 0.
						String ownership = "";
						String publicKey = "";
						String serviceType = "";
						// captation de la ownership: ligne extraite de la description d'un service
						Iterator it = dfd.getAllServices();
						while (it.hasNext()) {
							ServiceDescription sd = (ServiceDescription) it.next();
							String type = sd.getType();
							controleur.trace( "   Type: " + type );
							if (type.equals( "Afficheur" )) {
								serviceType = "Afficheur";
							} else if (type.equals( "Livreur" )) {
								serviceType = "Livreur";
								ownership = sd.getOwnership();
							} else if (type.equals( "publicKey" )) {
								publicKey = sd.getName();
							}
						}
						
						if (serviceType.equals( "Livreur" )) {
							// getOwnership may return null, and such an agent is ignored.
							if (ownership != null) {
								controleur.alertGui("Enregistrement: " + agentID.getLocalName() );
								// Returns either a new Robot or an existing one whose contracts
								// were dropped. The acknowledgement uses the same ID format as
								// Start.
								Robot r = controleur.addLivreur(agentID, ownership, publicKey);                    

								// Envoyer Accusee-reception
								String result = "ID=" + r.id + "," + r.position.x + "," + r.position.y + "," +
										controleur.NJOURS + "," + controleur.NHEURES;
								ACLMessage reply = controleur.newMsg( ACLMessage.INFORM, result, agentID  );
								controleur.send(reply);
								controleur.updateGui();
							}
						} else if (serviceType.equals( "Afficheur" )) {
							controleur.afficheurs.add(agentID);
						}
					}
				}
				catch(Exception fe) { fe.printStackTrace(); }
			}
			else
				block();
		}
		
	}
	
	Robot addLivreur(AID a, String owner, String publicKey) {
		// Surrounding quotes are removed by dropping the first and last characters, so "\"Team\""
		// becomes Team.
		if (owner.charAt(0) == '\"')
			owner = owner.substring(1, owner.length() - 1);
		
		Robot r = findRobot(a);
		if (r == null) {
			// Constructing a Robot also places it on the grid and adds it to props.
			r = new Robot( a, a.getLocalName(), owner, publicKey );
			livreurs.add( r );
		} else 
			r.restart();
		if (!props.contains(r) )
			props.add( a );
		return r;
	}
	

	/**
	 * One-shot waker that re-adds a fresh copy of itself every time it fires, so sales form a
	 * chain with random gaps. Each new instance is stored in controleur.sellB so that endDay can
	 * remove the current link and end the chain.
	 */
	static class SellingBehaviour extends WakerBehaviour {
		Colis colis;
		final Controleur controleur;

		
		public SellingBehaviour(Controleur controleur, Agent a, long timeout) {
			super(a, timeout);
			this.controleur = controleur;
		}

		protected void handleElapsedTimeout() {
			// Delay in milliseconds from 1 to tick*TA, that is, up to TA game hours. Example: tick
			// 500 and TA 14 give 1 to 7000 ms.
			int nh = 1 + controleur.rnd.nextInt(controleur.tick * controleur.TA);
			controleur.addBehaviour(controleur.sellB = new SellingBehaviour(controleur, myAgent, nh));

			// Rescheduling happens before this cap check, so sales resume once deliveries bring
			// nColis back under maxColis.
			if (controleur.nColis >= controleur.maxColis) {
				return;
			}
			
			// The parcel is not on the grid yet. place runs when the auction closes and recomputes
			// the parcel's value.
			colis = controleur.new Colis();
			controleur.nColis++;
			
			// CNET initiator
			ACLMessage cfp = new ACLMessage(ACLMessage.CFP);
			cfp.setProtocol("fipa-contract-net");

			for (Iterator it = controleur.livreurs.iterator(); it.hasNext();) {
				Robot r = (Robot) it.next();
				cfp.addReceiver(r.aid);
			}
			
			// Attention: delai donne en millisecondes.
			cfp.setReplyByDate(new Date(System.currentTimeMillis() + 4000));

			cfp.setContent("CONTRACT=" + colis.id);
			ContractNetInitiator cn;
			controleur.addBehaviour( cn = new ContractNetInitiator(myAgent, cfp) {
				// Every PROPOSE first receives a REJECT reply, and only the winner's reply is then
				// flipped to ACCEPT. A bid wins only when it is strictly higher and the bidder can
				// afford it. A non-numeric bid counts as 0 and can never win. Ties keep the first
				// bidder. Example: bids 12, 15 and 15 from robots holding 20, 10 and 30: the
				// second cannot pay, so the third wins at 15.
				protected void handleAllResponses( Vector responses, Vector acceptances ) {
					int best = 0;
					AID bestBuyer = null;
					// Review all Propositions and keep the highest bidder
					ACLMessage choice = null;
					for (Enumeration it = responses.elements(); it.hasMoreElements();) {
						ACLMessage msg = (ACLMessage) it.nextElement();
						if (msg.getPerformative() == ACLMessage.PROPOSE) {
							ACLMessage answer = msg.createReply();
							answer.setPerformative(ACLMessage.REJECT_PROPOSAL);
							acceptances.addElement(answer);

							int value;
							try {
								value = Integer.parseInt( msg.getContent() );
							} catch (NumberFormatException e) {
								value = 0;   // mise invalide: aucune
							}
							Robot r = controleur.findRobot( msg.getSender() );
							if (value > best && r.argent >= value) {
								best = value;
								bestBuyer = msg.getSender();
								choice = answer;
							}
						}
					}
					// The parcel is placed even when no bid wins. It then stays unowned (owner 0),
					// and doMove lets any robot claim it by stepping onto it.
					colis.place(); // accepte... la generation: voir ce qu'on fait...

					// Accept the offer to the highest bidder.
					if (choice != null) {
						controleur.trace( 2, "Accepting proposal "+ best + " from " + bestBuyer.getLocalName() );
						choice.setPerformative(ACLMessage.ACCEPT_PROPOSAL);
						
						Robot r = controleur.findRobot( bestBuyer );
						// The price is deducted immediately. The serialised Contrat is attached to
						// the ACCEPT message.
						colis.owner = r.id;
						r.contrats.add(colis);
						r.argent -= best;
						try {
							choice.setContentObject( colis.getContrat() );
						} catch(Exception e) {
							System.out.println( "=== Problem sending Contract" );
							e.printStackTrace();
						}
						controleur.updateGui();
					}
				}

				
				public int onEnd() {
					controleur.trace( 2, "CNET - Ending" );
					return 0;
				}
			});
			
			// When more than 5 initiators have piled up in cn1, the older batch in cn2 is removed
			// from the agent, and cn1 becomes the new cn2. Each initiator therefore survives at
			// least one full batch before removal.
			controleur.cn1.add(cn);
			if (controleur.cn1.size() > 5) {
				controleur.trace( 2, "CN: cn1=" + controleur.cn1.size() + ", cn2=" + controleur.cn2.size() );
				for (Iterator it = controleur.cn2.iterator(); it.hasNext(); ) {
					Behaviour b = (Behaviour)it.next();
					myAgent.removeBehaviour( b );
				}
				controleur.cn2 = controleur.cn1;
				controleur.cn1 = new ArrayList();
			}
		}
	}

	
	
	/**
	 * Consumes every REQUEST message. The content is split on '='. MOVE sets the robot's direction
	 * for the next tick. LIVRER delivers each carried parcel whose destination is the robot's
	 * current cell. Anything else is printed and dropped.
	 */
	static class HandleRequests extends CyclicBehaviour {
		private final Controleur controleur;

		HandleRequests(Controleur controleur, Agent a) {
			super(a);
			this.controleur = controleur;
		}

		@Override
		public void action() {
			ACLMessage msg = controleur.receive( MessageTemplate.MatchPerformative(ACLMessage.REQUEST) );
			if (msg != null) {
				String data = msg.getContent();
				if (data == null) data = "";
				
				// Gerer MOVE separement (vite!)
				String[] commands = data.split( "=" );
				Robot r = controleur.findRobot( msg.getSender() );
				if (commands[0].equals( "MOVE" )) {
					int d = 8;
					if (commands.length > 1) {
						try {
							// A missing, non-numeric or out-of-range direction becomes 8, meaning
							// no move. Since doMove clears dir, only the last MOVE before a tick
							// counts.
							d = Integer.parseInt ( commands[1].trim() );
						} catch (NumberFormatException e) {
							d = 8;
						}
					}
					if (d < 0 || d > 8) d = 8;   // 0-7: directions, 8: aucune
					if (r != null) r.dir = d;
				} else if (commands[0].equals( "LIVRER" )) {
					controleur.trace( "REQUEST: " + data );
					if (r == null) return;
					int ncolis = 0;
					int total = 0;
					// The index advances only when nothing was removed, so a removal never skips
					// the following parcel.
					for(int i=0; i < r.load.size(); ) {
						Colis c = (Colis)r.load.get(i);
						// Delivery requires standing on the destination corner, which exposes the
						// robot to the blockage fine in doMove.
						if ( c.dest.equals( r.position ) ) {
							r.active = true;
							r.contrats.remove(c);
							r.load.remove(i);
							// The robot is credited the parcel's value, counted as active for the
							// day's bonus, and the parcel leaves both load and contrats.
							r.argent += c.value;
							ncolis++;
							total += c.value;
							controleur.trace( "   ======== $" + r.argent );
							controleur.nColis--;
							controleur.updateGui();
						} else {
							i++;
						}
					}
				} else {
					System.out.println( "PutBack: " + msg );
				}
			}
			else
				block();
		}
		
	}	
	
	void enterMove(AID a, int dir) {
		// Sets the direction directly. Callers supply 0 to 8, the range that HandleRequests
		// enforces.
		Robot r = findRobot( a );
		if (r != null) r.dir = dir;
	}
	

	/**
	 * Ticker that advances the game clock. Each tick it moves every robot one step, sends each
	 * robot its local state, and sends display agents the board. At NHEURES it ends the day.
	 */
	static class DisplayBehaviour extends TickerBehaviour {
		ACLMessage msg;
		private final Controleur controleur;

		// Fait avancer les robots et diffuse l'etat aux livreurs et aux afficheurs
		public DisplayBehaviour(Controleur controleur, Agent a, long tv) {
			super(a, tv);
			this.controleur = controleur;
		}
		
		@Override
		protected void onTick() {
			StringBuffer b = new StringBuffer();
			controleur.heure++;
			controleur.myGui.upDate(controleur.jour, controleur.heure);
			
			// While props is empty, a tick only advances the clock; no moves, broadcasts or
			// end-of-day check happen.
			if (controleur.props.isEmpty())
				return;
			
			for (Iterator it = controleur.livreurs.iterator(); it.hasNext();) {
				Robot r = (Robot) it.next();
				// Robots move in list order, so earlier robots win contested cells. Each robot
				// receives STATE=day,hour,x,y followed by its 8 neighbour codes.
				r.doMove();	                		
				String status = "STATE=" + controleur.jour + "," + 
						controleur.heure + "," +  r.position.x + "," + r.position.y + "," + r.environs();
				msg = controleur.newMsg( ACLMessage.INFORM, status, r.aid );
				controleur.send(msg);
			}
			
			// Envoyer au afficheurs: liste des elements en combat
			for (Iterator it = controleur.props.iterator(); it.hasNext();) {
				Piece p = (Piece) it.next();
				if (b.length() > 0) b.append( "," );
				b.append( p.dispString() );
			}
			for (Iterator it = controleur.livreurs.iterator(); it.hasNext(); ) {
				Robot r = (Robot) it.next();
				for (int i=0; i<r.load.size(); i++)
					b.append( ",B-" + r.id + "-" + r.posString() + "-" + i );
			}
			msg = controleur.newMsg( ACLMessage.INFORM, "STATE=" + b.toString() );
			for (Iterator it = controleur.afficheurs.iterator(); it.hasNext(); ) {
				msg.addReceiver( (AID)it.next() );
			}
			controleur.send( msg );

			if (controleur.heure >= controleur.NHEURES) {
				controleur.alertGui( "Fin de la journee" );
				controleur.endDay();
				// Removing the ticker after endDay stops the clock until Start adds a new one.
				myAgent.removeBehaviour(this);
			}
		}
		
	}
	
	/**
	 * Validates parcel resales between robots. The content has the form
	 * buyer,seller,colisID,px,py,dx,dy,value,deadline/sigBuyer,sigSeller, and both signatures
	 * cover the text before '/'. Error codes accumulate as ",n". On success, the contract and
	 * money move and both parties get a CONFIRM; otherwise every robot gets a FAILURE listing the
	 * codes.
	 */
	static class TransactionChecker extends CyclicBehaviour {
		MessageTemplate mt;
		private final Controleur controleur;
		
		TransactionChecker(Controleur controleur, Agent a) {
			super(a);
			this.controleur = controleur;
			mt = MessageTemplate.and( MessageTemplate.MatchProtocol( "NEGO_6802_H04" ), MessageTemplate.MatchPerformative(ACLMessage.ACCEPT_PROPOSAL) );
		}
		
		@Override
		public void action() {
			ACLMessage msg = controleur.receive( mt );
			if (msg != null) {
				String errors = "";
				// Verifier les signatures et chacun des items; formatter la reponse selon l'erreur
				String data = msg.getContent();
				String [] secData = data.split( "/" );
				String msgData = secData[0];
				String signature = (secData.length > 1)? secData[1]: "";
				String sigList[];
				String args[];
				int value = 0;
				int colisID = 0;
				int px = 0, py = 0, dx = 0, dy = 0;
				int deadLine = 0;
				Colis c = null;
				// Padding to 9 fields leaves nulls, so missing fields make parseInt throw and are
				// reported as 0 rather than as an index error. Fields past the ninth are dropped.
				args = Arrays.copyOf( msgData.split( "," ), 9 );   // champs manquants: null, message mal forme
				sigList = signature.split( "," );
				Robot acheteur = controleur.findRobot( args[0] );
				Robot vendeur = controleur.findRobot( args[1] );
				if (vendeur == null)
					errors += ",7";
				if (acheteur == null)
					errors += ",8";
				try {
					colisID = Integer.parseInt( args[2] );
					px = Integer.parseInt( args[3] );
					py = Integer.parseInt( args[4] );
					dx = Integer.parseInt( args[5] );
					dy = Integer.parseInt( args[6] );
					value = Integer.parseInt( args[7] );
					deadLine = Integer.parseInt( args[8] );
					
					// Signatures are checked only when all numbers parse. An unknown party or a
					// missing second signature also throws here, so an unknown buyer yields
					// ",8,0".
					if (! Crypto.checkSignature( sigList[0], msgData, acheteur.key ))
						errors += ",5"; // signature fausse, acheteur		
					if (! Crypto.checkSignature( sigList[1], msgData, vendeur.key ))
						errors += ",6"; // signature fausse, vendeur
				} catch (Exception e) {
					errors += ",0"; // message mal forme
				}
				
				if (colisID == 0) {
					errors += ",9"; // colisID invalide
				} else if (vendeur != null){
					// The parcel must be among the seller's contracts and not already loaded (code
					// 2), and its coordinates must match the message (code 4).
					c = controleur.findColis( vendeur.contrats.iterator(), colisID );
					if ((c == null) || vendeur.load.contains( c ))
						errors += ",2"; // colisID desuet
					else if (px != c.position.x || py != c.position.y || dx != c.dest.x || dy != c.dest.y)
						errors += ",4"; // donnees du colis differentes
				}
				// The deadline is in game hours and is compared against the current hour.
				if (controleur.heure > deadLine)
					errors += ",3"; // Deadline expiree
				
				if (acheteur != null && acheteur.argent < value)
					errors += ",1"; // Fonds insuffisants
	
				if (errors == "") {  // Tout est beau: faire le transfert et le notifier aux parties concernees
					// Example: buyer holds 30, seller holds 5, value 12. Afterwards the buyer has
					// 18 and the seller 17. The buyer's CONFIRM carries id, the parcel's delivery
					// value and 18.
					c.owner = acheteur.id;
					vendeur.contrats.remove( c );
					acheteur.contrats.add( c );
					vendeur.argent += value;
					acheteur.argent -= value;
					controleur.alertGui( "VENTE: " + args[1] + " -> " + args[0] + "   $" + value );
					ACLMessage vmsg = msg.createReply();
					vmsg.setPerformative(ACLMessage.CONFIRM);
					vmsg.clearAllReceiver();
					vmsg.addReceiver( acheteur.aid );
					vmsg.setContent( colisID + "," + c.value + "," + acheteur.argent );
					controleur.send( vmsg );
					
					vmsg = msg.createReply();
					vmsg.setPerformative(ACLMessage.CONFIRM);
					vmsg.clearAllReceiver();
					vmsg.addReceiver( vendeur.aid );
					vmsg.setContent( colisID + "," + vendeur.argent );
					controleur.send( vmsg );	
				} else {
					controleur.trace( 3, "Checking: " + data );
					// substring drops the leading comma for the trace. The FAILURE content is then
					// buyer,seller followed by the codes, for example a,b,3,1.
					controleur.trace( 3, "     ERR: " + errors.substring( 1, errors.length() ) );
					msg = msg.createReply();
					msg.setPerformative(ACLMessage.FAILURE);
					msg.setContent( args[0] + "," + args[1] + errors );
					msg.clearAllReceiver();
					controleur.sendToLivreurs( msg );
				}
			}
			else
				block();
		}
		
	}
	
	//------------------
	//  Services..
	//------------------
	
	/**
	 * Register a service in the DF.
	 *
	 * @param sd Description of the service to be registered.
	 */
	void register(ServiceDescription sd) {
		// Register the service in the yellow pages
		DFAgentDescription template = new DFAgentDescription();
		// Any existing entry for this agent is removed first, so registering again replaces it.
		template.setName(getAID());
		try {
			DFAgentDescription[] result = DFService.search(this, template); 
			if (result.length > 0) DFService.deregister(this);
			template.addServices(sd);
			
			// first Service: its JobName, and its publicKey
			ServiceDescription jName = new ServiceDescription();
			jName.setType( "Livreur" );
			jName.setName( "Nemo" );
			template.addServices( jName );
			
			ServiceDescription publicKey = new ServiceDescription();
			publicKey.setType( "publicKey" );
			// A K prefix followed by the key is the format the Robot constructor parses.
			publicKey.setName( "K" + keys.getPublicKey() );
			template.addServices( publicKey );

			DFService.register(this, template);
			trace("Registration: OK");
		} catch(FIPAException fe) { 
			trace("DF registration failed: " + fe.getMessage());
			// If registration fails, the agent removes itself.
			doDelete(); 
		}
	}
	
		
	// ==================================
	// Messagerie...
	// ==================================
	
	
	void sendToLivreurs(ACLMessage msg) {
		// Receivers are added to the message passed in, so callers reusing a reply clear its
		// receivers first.
		for (Iterator it = livreurs.iterator(); it.hasNext();) {
			Robot r = (Robot) it.next();
			msg.addReceiver(r.aid);
		}
		sendMessage(msg);
	}

	void sendTo(ACLMessage msg, Collection clients) {
		for (Iterator it = clients.iterator(); it.hasNext();) {
			msg.addReceiver((AID) it.next());
		}
		sendMessage(msg);
	}
	
	//------------------------------------------------------------
	// Vider la file des messages recus et les afficher ici
	//------------------------------------------------------------
	void flushMessages() {
		// Logs every pending message at level 3 and discards it, emptying the queue.
		ACLMessage msg = receive();
		if (msg == null) return;
		
		trace( "Flushing messages" );
		while (msg != null) {
			{ trace( 3, "  " + Msg2String(msg)); }
			msg = receive();
		}
	}
	
	void outSet(Set s) {
		// Elements must be AIDs; their local names are joined with ", " inside brackets.
		int length = s.size();
		Iterator it = s.iterator();
		String msg = "[";
		for (int i = 0; i < length; i++) {
			AID guid = (AID) it.next();
			msg = msg + guid.getLocalName() + ((i < length - 1)?", ":"");
		}
		trace( msg + "]" );
	}
	
	String getID() {
		return getLocalName();
	}
	
	// Todo: on' revient sur l'idee d'afficheurs ici...
    void sendMessage( ACLMessage msg ) {
        send( msg );
    }

	// ==============================================================
	// Les items de L'ENVIRONNEMENT
	// ==============================================================
	static int robotNum = 0;
	/**
	 * Static counters shared by every instance of this class. Ids start at 1, so an owner of 0
	 * means no robot.
	 */
	static int contractNum = 0;
	/**
	 * A grid occupant. c is the type letter used in display strings; for example, robot 3 at (5,7)
	 * gives A-3-5-7.
	 */
	class Piece {
		int id;
		Point position;
		char c = 'X';

		/**
		 * Mutates the existing Point, so position must already be set.
		 */
		public void setPosition(Point p) { position.setLocation( p ); }
		public void setPosition(int x, int y) { position.setLocation( x, y ); }
		
		String dispString() {
			return c + "-" + id + "-" + position.x + "-" + position.y;
		}

		String shortString() {
			return c + "-" + id;
		}

		String posString() {
			return position.x + "-" + position.y;
		}
	}	

	/**
	 * A registered delivery agent. get maps GUI table columns 0 to 6 to id, name, owner, money,
	 * cfps, cumulative money and points; other columns return null, and put ignores edits.
	 */
	class Robot extends Piece implements ModelData {
		AID aid;
		String nom;
		String owner;
		int key;
		int dir;      // Direction... 0-7. 8: none
		/**
		 * Consecutive ticks spent on a penalty corner.
		 */
		int blockN;
		
		int argent = 20;  // Celebre piggy bank
		int cfps = 0;
		int points = 0;
		int cumul_argent = 0;
		boolean active = false;  // au moins 1 livraison dans la journee
		/**
		 * contrats holds every parcel the robot answers for. load holds the ones it is carrying,
		 * at most 3 (see doMove).
		 */
		Set contrats = new HashSet();
		Vector load = new Vector();

		public Robot( AID aid, String nom, String owner, String pubKey ) {
			super();
			this.aid = aid;
			this.nom = nom;
			this.owner = owner;
			try {
				// The key must be K followed by an integer; for example K12345 gives 12345.
				// Otherwise a message is printed and key stays 0.
				if (pubKey.charAt(0) != 'K')
					throw new Exception( "Key: should start with 'K'" );
				pubKey = pubKey.substring( 1, pubKey.length() );
				key = Integer.parseInt( pubKey );
			} catch(Exception e) {
				System.out.println( "***** Agent " + nom + "- Cle mal formattee: " + pubKey  );
			}
			c = 'A';
			id = ++robotNum;
			position = placer(this);
		}
		
		public Object get(int i) {
			 switch(i) {
			 case 0: return new Integer(id);
			 case 1: return nom;
			 case 2: return owner;
			 case 3: return new Integer(argent);
			 case 4:
				 return new Integer( cfps );
			 case 5:
				 return new Integer( cumul_argent );
			 case 6:
				 return new Integer( points );
			 }			
			return null;
		}

		public void put(int i, Object value) {
		}

		/**
		 * Start calls this after rebuilding the grid, so the robot's previous cell needs no
		 * clearing.
		 */
		void reset() {   // Debut de journee
			argent = 20; // Celebre piggy bank
			cfps = 0;
			active = false;
			position = placer(this);  // La position garde le tableau de perso a jour
			updateGui();
		}
		
		void restart() {  // Abandonner les contrats, on restart de zero
			// Every parcel is released to owner 0. Parcels taken from contrats return to props for
			// display.
			for (Iterator it = load.iterator(); it.hasNext();)
				((Colis)it.next()).owner = 0;
			for (Iterator it = contrats.iterator(); it.hasNext();) {
				Colis c = (Colis)it.next();
				c.owner = 0;
				props.add(c);
			}
			contrats.clear();
			load.clear();
			updateGui();
		}

		/**
		 * Every undelivered parcel costs its value once; a parcel in both load and contrats is
		 * charged only for load. Example: money 40, load {c1 $15}, contrats {c1, c2 $12} leaves
		 * 13, then cumul_argent grows by 13 - cfps/2.
		 */
		void endDay() {
			for (Iterator it = load.iterator(); it.hasNext();) {
				Colis c = (Colis)it.next();			
				argent -= c.value; // en desequilibre: aucun points, mais quand meme
			}
			for (Iterator it = contrats.iterator(); it.hasNext();) {
				Colis c = (Colis)it.next();			
				if (!load.contains( c ))  // deja debite avec la charge
					argent -= c.value; // en desequilibre: aucun points, mais quand meme
			}
			contrats.clear();
			load.clear();
			cumul_argent += argent;
			cumul_argent	-= cfps/2;
			if (active) points++; // BONUS: au moins 1 livraison effectuee!!
			updateGui();
		}

		/**
		 * Returns the 8 neighbouring cells in direction order 0 to 7: a space for empty, X for
		 * wall, A-id for a robot, C-owner for a parcel. Positions stay within 1 to 20, so
		 * neighbours stay inside the 22x22 array.
		 */
		String environs() {
			StringBuffer b = new StringBuffer();
			int x = position.x;
			int y = position.y;
			for (int i=0; i<8; i++) {
				int xx = newX(x, i);
				int yy = newY(y,  i);
				Piece p = grille[xx][yy];
				if (b.length() > 0) b.append( "," );
				b.append( (p == null)? " ": p.shortString() );
			}
			return b.toString();
		}
			
		
		void doMove() {
			// Verifier temps-bloque (plus de 3 cycles) -- Et amende...
			if (penaltyZone.contains( position ))
				blockN++;
			else blockN = 0;
			
			// The 4th consecutive tick on a corner triggers a random relocation and a $10 fine
			// instead of a move.
			if (blockN > 3) {
				grille[position.x][position.y] = null;
				position = Controleur.this.placer( this );	
				alertGui("AMENDE pour blockage ($10): " + nom);
				argent -= 10;
				blockN = 0;
				return;
			}
			
			// Sinon, on se deplace vers dir
			
			if (dir == 8) return; // pas de dir?
			
			int ndir = dir;
			// The direction is consumed, so each MOVE request yields at most one step.
			dir = 8;   // Reinitialiser
			Point p = Controleur.this.nextPoint( this.position, ndir );
			Piece obj = grille[p.x][p.y];
			if (obj == null) { // case libre
				grille[position.x][position.y] = null;
				grille[p.x][p.y] = this;
				position = p;
			} else if (obj instanceof Mur) {
				return; // Contre un mur
			} else if (obj instanceof Robot) {
				return; // boucher
			} else if (obj instanceof Colis) {
				// A robot already carrying 3 parcels cannot step onto another one.
				if (load.size() > 2)
					return;
				Colis c = (Colis)obj;
				// An unowned parcel is claimed on contact, and the robot is sent a Pickup
				// ACCEPT_PROPOSAL with the contract. A parcel owned by another robot blocks the
				// move.
				if (c.owner == 0) {
					c.owner = id;
					ACLMessage m = newMsg( ACLMessage.ACCEPT_PROPOSAL, c.getContrat(), aid );
					m.setProtocol( "Pickup" );
					send( m );
				}
				if (c.owner == id) {  // ramasser le colis
					load.add( c );
					props.remove( obj );
					grille[position.x][position.y] = null;
					grille[p.x][p.y] = this;
					position = p;					
				}
				return;
			}
		}
		
	}
	
	// Classer les livreurs selon leur argent
	ArrayList sort(ArrayList in) {
		// Works on a clone so that the order of livreurs is untouched. The result is sorted by
		// money, highest first.
		ArrayList sorted = (ArrayList)in.clone();
		Collections.sort(sorted, new Comparator() {
			public int compare(Object o1, Object o2) {
				Robot r1 = (Robot)o1;
				Robot r2 = (Robot)o2;
				return r2.argent - r1.argent;
			}
			public boolean equals(Object o1, Object o2) {
				Robot r1 = (Robot)o1;
				Robot r2 = (Robot)o2;
				return r1.argent == r2.argent;
			}
		});
		return sorted;
	}

	/**
	 * Same as sort, but ranks by cumul_argent.
	 */
	ArrayList sort2(ArrayList in) {
		ArrayList sorted = (ArrayList)in.clone();
		Collections.sort(sorted, new Comparator() {
			public int compare(Object o1, Object o2) {
				Robot r1 = (Robot)o1;
				Robot r2 = (Robot)o2;
				return r2.cumul_argent - r1.cumul_argent;
			}
			public boolean equals(Object o1, Object o2) {
				Robot r1 = (Robot)o1;
				Robot r2 = (Robot)o2;
				return r1.cumul_argent == r2.cumul_argent;
			}
		});
		return sorted;
	}	
	
	/**
	 * Value is provisional until place recomputes it from the distance.
	 */
	class Colis extends Piece {	
		int value = 10 + rnd.nextInt(20);
		int owner = 0;    // Robot en charge de la livraison
		Point dest;
		Rectangle zone;
		
		/**
		 * The destination is one of the four corners, chosen at random.
		 */
		public Colis() {
			super();
			c = 'C';
			id = ++contractNum;
			// Destination: un des 4 coins
			switch( rnd.nextInt(4) ) {
			case 0:	dest = new Point( 1, 1 ); break;
			case 1:	dest = new Point( 1, 20 ); break;
			case 2:	dest = new Point( 20, 1 ); break;
			case 3: dest = new Point( 20, 20 ); break;
			}
		}
		/**
		 * Copies fields from a Contrat without touching the grid or props.
		 */
		public Colis( Contrat c ) {  // Colis virtuel, retrouver cette partie...
			super();
			id = c.id;
			owner = c.owner;
			value = c.value;
			position = c.pos;
			dest = c.dest;
		}
		
		void place() {
			int range = 11;
			// The parcel lands in an 11x11 block on its destination's side of the board; for
			// destination (20,1) that is x from 9 to 19 and y from 1 to 11.
			int minX = (dest.x == 1)? 1: 20 - range;
			int minY = (dest.y == 1)? 1: 20 - range;
			int x;
			int y;
			Point p;
			do {
				x = minX + rnd.nextInt( range );
				y = minY + rnd.nextInt( range );
				p = new Point( x, y );
			} while ((grille[x][y] != null) || forbiddenZone.contains(p));
			grille[x][y] = this;
			props.add( this );
			position = p;	
			int d = distance( position, dest );
			// nextInt(d) needs d of at least 1. This holds because every destination corner lies
			// in forbiddenZone, so a parcel never sits on its own destination. Example: parcel at
			// (12,5) bound for (20,1) gives d 8 and a value from 18 to 25.
			value = 10 + d + rnd.nextInt(d);
		}
		
		String dispString() {
			// Shows the owner rather than the id, so display agents see which robot holds the
			// parcel, or 0 if none.
			return c + "-" + owner + "-" + position.x + "-" + position.y;
		}
		
		String shortString() {
			return c + "-" + owner;
		}
		
		String msg() {
			return id + "," + position.x + "," + position.y + "," +
				dest.x + "," + dest.y + "," + value;
		}
		
		public String toString() {
			return "Colis: " + id + "/" + owner + ",[" + dest.x + "-" + dest.y + "] " + "$" + value;
		}
		
		Contrat getContrat() {
			// Snapshot of the parcel's current fields, sent inside ACCEPT messages.
			return new Contrat( id, owner, value, position, dest );
		}
	}
	
	Colis findColis(Iterator it, int id) {
		// Linear search by id; returns null if no parcel matches.
		while (it.hasNext()) {
			Colis c = (Colis)it.next();
			if (c.id == id)
				return c;
		}
		return null;
	}
	
	class Mur extends Piece {	
		public Mur() {
			super();
			c = 'X';
		}
		String shortString() {
			// A wall displays as a bare X with no id.
			return "" + c;
		}
	}	
	
	// ==================================
	// Interface GUI
	// ==================================
	
	void updateGui() {
		myGui.dataModel.fireTableDataChanged();
	}

	//* updateData( jour, heure )
	void updateData( int j, int h )
	{
	}
	
	void alertGui( String msg )
	{
		myGui.alertResponse( msg );
	}
	
	void resetStatusGui()
	{
		myGui.resetStatus();
	}
	
	// Commandes de la GUI: 10 = demarrer, 11 = quitter, 12 = trace, 13 = vitesse
	protected void onGuiEvent(GuiEvent ev)
	{
	    // Event 10 restarts from day 0; Start then advances jour to 1.
	    command  = ev.getType();  
	    if (command == 10) {
	    	jour = 0;
	    	heure = 0;
	    	Start();
	    } else if (command == 12) {
	         niveau_trace = Integer.parseInt( (String)ev.getParameter( 0 ));
	    } else if (command == 13) {
	         tick  = getVitesse( (String)ev.getParameter( 0 ) );
	         // A speed change takes effect immediately on the running ticker.
	         if (tickB != null)
	        	 tickB.reset( tick );
	    } else if (command == 11) {
	        myGui.alertResponse("Bye!");
	        doDelete();   // Removes the agent from the platform
            System.exit( 0 );
	    }		
	}
	
	int getVitesse(String s)
	{
		// 0 gives 1000 ms, 1 gives 500, 2 gives 350, 3 gives 200, any other number gives 100, and
		// a non-number keeps 500.
		int v = 500;
		
		try {
			int n = Integer.parseInt( s );
			if (n == 0) v = 1000;
			else if (n == 1) v = 500;
			else if (n == 2) v = 350;
			else if (n == 3) v = 200;
			else v = 100;
		} catch(Exception e) {									
		}
		
		return v;
	}
	
	// ------------------------------------------------------------
	// Environnement, utilitaires, calculs, etc...
	// ------------------------------------------------------------
	// 20x20 cases; x et y vont de 1 a 20.
	//  Mur: (0,*), (*, 0), (21, *), (*, 21)
	private Piece[][] grille = new Piece[22][22];
	Set forbiddenZone = new HashSet(); // les 4 XZ
	Set penaltyZone = new HashSet();   // Les coins de livraison
	
	void makeXZ(int tx, int ty) {
		// Adds the 2x2 block whose top-left cell is (tx,ty).
		for (int i=0; i<2; i++)
			for (int j=0; j<2; j++)
				forbiddenZone.add( new Point(tx + i, ty + j) );
	}
	
	// Cherche une case libre au hasard pour placer l'objet
	Point placer(Piece p) {
		// Draws random cells until it finds one that is empty and outside forbiddenZone, then
		// records the piece in both the grid and props.
		int x;
		int y;
		Point pt;
		do {
			x = 1 + rnd.nextInt(20);
			y = 1 + rnd.nextInt(20);
			pt = new Point( x, y );
		} while ((grille[x][y] != null) || forbiddenZone.contains(pt));
		grille[x][y] = p;
		props.add( p );
		return pt;	
	}
	
	Point nextPoint( Point pt, int dir ) {
		// Directions follow the layout in the comments below. Any other value, including 8,
		// returns the same coordinates.
		int x = pt.x;
		int y = pt.y;
		int nX = x;
		int nY = y;
		switch( dir ) {					//  0, 1, 2
		case 0: nX = x - 1; nY = y - 1; break;  //  7, 8, 3
		case 1: nX = x; nY = y - 1; break;  //  6, 5, 4
		case 2: nX = x + 1; nY = y - 1; break;
		case 3: nX = x + 1; nY = y; break;
		case 4: nX = x + 1; nY = y + 1; break;
		case 5: nX = x; nY = y + 1; break;
		case 6: nX = x - 1; nY = y + 1; break;
		case 7: nX = x - 1; nY = y; break;
		}
		return new Point( nX, nY );
	}
	
	// Determiner si ce point est dans l'axe du point; axe = 0...7, comme pour nextPoint
	static int inDir( Point p1, Point p2, int dir ) {
		// Returns p1's offset from p2 projected on direction dir, with y flipped so that up is
		// positive; a positive result means p1 lies on the dir side of p2. Example: p2 (5,5), p1
		// (3,2), dir 0 gives dy 3 - dx (-2) = 5.
		int dx = p1.x - p2.x;
		int dy = p2.y - p1.y;  // inverser l'echelle des y
		switch( dir ) {	
		case 0: return dy - dx;
		case 1: return dy;
		case 2: return dy + dx;
		case 3: return dx;
		case 4: return dx - dy;
		case 5: return -dy;
		case 6: return -dy - dx;
		case 7: return -dx;
		}
		return 0;
	}	
	
	// Distance en nombre de deplacements (diagonales permises)
	int distance( Point p1, Point p2 ) {
		// Chebyshev distance, since a diagonal step counts as one move; (3,4) to (10,6) is 7.
		return Math.max( Math.abs( p1.x - p2.x ), Math.abs( p1.y - p2.y ) );
	}
	
	static int newX(int x, int dir) {
		// Same direction mapping as nextPoint, split by coordinate. Any other direction leaves the
		// value unchanged.
		switch (dir) {
		case 0: case 6: case 7: return x - 1;
		case 2: case 3: case 4: return x + 1;
		}
		return x;
	}
	
	static int newY(int y, int dir) {
		switch( dir ) {
		case 0: case 1: case 2: return y - 1;
		case 4: case 5: case 6: return y + 1;
		}
		return y;	
	}	
}
