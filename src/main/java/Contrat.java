import java.awt.Point;
import java.io.Serializable;

// Le contrat d'un colis, tel qu'envoye aux livreurs (setContentObject)
public class Contrat implements Serializable {
	int id;
	int owner;
	int value;
	Point pos;
	Point dest;
	
	public Contrat(int id, int owner, int value, Point pos, Point dest) {
		this.id = id;
		this.owner = owner;
		this.value = value;
		this.pos = pos;
		this.dest = dest;
	}
}
