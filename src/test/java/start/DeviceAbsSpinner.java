package start;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * The host's part: on a device AbsSpinner.setSelection tells the selection listener at the next
 * layout, where Robolectric's own shadow tells it at once. This empty shadow lets the platform's
 * code run (robolectric.properties names it for the tests and the start).
 */
@Implements(AbsSpinner.class)
public class DeviceAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {
}
