// Constantes du concours 6802 (aucune n'est lue par le Controleur)
public interface Constants6802 {
}
