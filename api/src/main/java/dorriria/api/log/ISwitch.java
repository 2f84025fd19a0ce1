package dorriria.api.log;

/**
 * Turns a switched logger on or off.
 */
public interface ISwitch {

	boolean isOn();

}
