import com.nokia.mid.ui.DeviceControl;

import rubik.RubikDeviceControlInterface;

/**
 * Passes light control to the Nokia UI API. It lies in the unnamed package, where RubikWorld
 * looks it up by name.
 */
public class RubikDeviceControl implements RubikDeviceControlInterface {

    public void setLights(int num, int level) {
        DeviceControl.setLights(num, level);
    }
}
