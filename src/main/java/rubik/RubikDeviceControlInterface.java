package rubik;

/**
 * Display light control. RubikWorld loads its implementation by name, only where the vendor API
 * exists.
 */
public interface RubikDeviceControlInterface {

    public void setLights(int num, int level);
}
