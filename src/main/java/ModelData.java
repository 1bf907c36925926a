// Une ligne du tableau: colonne i <-> valeur
public interface ModelData {
	Object get(int i);
	void put(int i, Object value);
}
