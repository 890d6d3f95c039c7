// Stand-in for the UI host's method channel (Flutter engine, not served).
package H5;

public class g {
}
