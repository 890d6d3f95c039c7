// Stand-in for the UI host's activity binding (Flutter engine, not served).
package P0;

public class a_2 {
}
