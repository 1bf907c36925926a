/*
 * Builds the Controleur's window and connects it both ways. The table model reads each row from
 * the livreurs list on every query, column by column through ModelData.get, so the window never
 * holds a copy of that list. Each control posts a GuiEvent to the controller agent: code 10 for
 * Demarrer, 11 for Quitter, 12 with the chosen trace level and 13 with the chosen speed. The owner
 * writes back through upDate for the day and hour, and through alertResponse and resetStatus for
 * the status area.
 */
import jade.gui.GuiEvent;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.DefaultCaret;

// La fenetre du Controleur: les livreurs, le jour et l'heure, le statut et les commandes
public class TableauControle extends JFrame {
	
	/**
	 * The column index is the one passed to ModelData.get, so the order here must match the rows'
	 * get. The tests read column 1 as the name, 3 as the money, 5 as the total and 6 as the
	 * points.
	 */
	static final String[] COLONNES = { "id", "nom", "owner", "argent", "cfps", "cumul", "points" };
	
	AbstractTableModel dataModel;
	JCheckBox test = new JCheckBox( "test" );
	JLabel date = new JLabel( "Jour 0, heure 0" );
	JTextArea status = new JTextArea( 8, 40 );
	JComboBox vitesse = new JComboBox( new String[] { "0", "1", "2", "3", "4" } );
	JComboBox trace = new JComboBox( new String[] { "1", "2", "3" } );
	
	public TableauControle(final Controleur controleur, final List livreurs) {
		super( controleur.VERSION );
		dataModel = new AbstractTableModel() {
			public int getRowCount() { return livreurs.size(); }
			public int getColumnCount() { return COLONNES.length; }
			public String getColumnName(int col) { return COLONNES[col]; }
			public Object getValueAt(int row, int col) {
				return ((ModelData)livreurs.get( row )).get( col );
			}
		};
		// This default is set before the listener is added below, so building the window posts no
		// speed event.
		vitesse.setSelectedItem( "1" );
		
		JButton demarrer = new JButton( "Demarrer" );
		JButton quitter = new JButton( "Quitter" );
		// The source is the frame itself and the type is the command code. Only the code and the
		// one optional parameter carry meaning.
		demarrer.addActionListener( e -> controleur.postGuiEvent( new GuiEvent( this, 10 ) ) );
		quitter.addActionListener( e -> controleur.postGuiEvent( new GuiEvent( this, 11 ) ) );
		trace.addActionListener( e -> poster( controleur, 12, trace ) );
		vitesse.addActionListener( e -> poster( controleur, 13, vitesse ) );
		
		JPanel commandes = new JPanel();
		commandes.add( demarrer );
		commandes.add( test );
		commandes.add( new JLabel( "vitesse" ) );
		commandes.add( vitesse );
		commandes.add( new JLabel( "trace" ) );
		commandes.add( trace );
		commandes.add( quitter );
		
		status.setEditable( false );
		((DefaultCaret)status.getCaret()).setUpdatePolicy( DefaultCaret.ALWAYS_UPDATE );   // suivre la derniere ligne
		getContentPane().add( commandes, BorderLayout.NORTH );
		getContentPane().add( date, BorderLayout.SOUTH );
		getContentPane().add( new JSplitPane( JSplitPane.VERTICAL_SPLIT,
				new JScrollPane( new JTable( dataModel ) ), new JScrollPane( status ) ), BorderLayout.CENTER );
		// Closing the window does nothing, so Quitter (code 11) is the only way to stop from the
		// GUI.
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		pack();
	}
	
	// Commandes 12 (trace) et 13 (vitesse): le choix part en parametre
	private void poster(Controleur controleur, int type, JComboBox choix) {
		// The selected item goes as the event's single parameter, for example the string "3" for
		// trace level 3.
		GuiEvent ev = new GuiEvent( this, type );
		ev.addParameter( choix.getSelectedItem() );
		controleur.postGuiEvent( ev );
	}
	
	/**
	 * Returns the label of the selected item, for example "1", not a number.
	 */
	String getVitesse() {
		return (String)vitesse.getSelectedItem();
	}
	
	void upDate(int jour, int heure) {
		date.setText( "Jour " + jour + ", heure " + heure );
	}
	
	void alertResponse(String msg) {
		status.append( msg + "\n" );
	}
	
	void resetStatus() {
		status.setText( "" );
	}
}
