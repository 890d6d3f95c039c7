// Stand-in for a bundled library's task run on success (outside library, not served).
package U;

public interface j_2 extends Runnable {
}
