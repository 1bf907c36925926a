import jade.core.AID;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.SearchConstraints;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;
import jade.gui.GuiAgent;
import jade.lang.acl.ACLMessage;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

// Base commune des agents a GUI: hasard, trace, messages, DF et cles.
public abstract class JVGuiAgent extends GuiAgent {
	
	Random rnd = new Random();
	int niveau_trace = 1;        // niveau minimal des traces affichees
	Crypto keys = new Crypto();  // la paire de cles de l'agent
	
	void trace(String msg) {
		trace( 1, msg );
	}
	
	void trace(int niveau, String msg) {
		if (niveau >= niveau_trace)
			System.out.println( getLocalName() + ": " + msg );
	}
	
	ACLMessage newMsg(int performative, String content) {
		ACLMessage msg = new ACLMessage( performative );
		msg.setContent( content );
		return msg;
	}
	
	// Un contenu autre qu'une String part comme objet (ex: un Contrat)
	ACLMessage newMsg(int performative, Object content, AID receiver) {
		ACLMessage msg = new ACLMessage( performative );
		try {
			if (content instanceof String) msg.setContent( (String)content );
			else msg.setContentObject( (Serializable)content );
		} catch(Exception e) { e.printStackTrace(); }
		msg.addReceiver( receiver );
		return msg;
	}
	
	// Les agents inscrits au DF avec un service de ce type
	Set searchDF(String type) {
		Set result = new HashSet();
		DFAgentDescription dfd = new DFAgentDescription();
		ServiceDescription sd = new ServiceDescription();
		sd.setType( type );
		dfd.addServices( sd );
		SearchConstraints ALL = new SearchConstraints();
		ALL.setMaxResults( new Long(-1) );
		try {
			DFAgentDescription[] found = DFService.search( this, dfd, ALL );
			for (int i=0; i<found.length; i++)
				result.add( found[i].getName() );
		} catch(FIPAException fe) { 
			trace( "DF search failed: " + fe.getMessage() );
		}
		return result;
	}
	
	String Msg2String(ACLMessage msg) {
		return ACLMessage.getPerformative( msg.getPerformative() ) + " de " + 
			((msg.getSender() == null)? "?": msg.getSender().getLocalName()) + ": " + msg.getContent();
	}
}
