/*
 * Entry point whose main method returns at once without reading its arguments.
 */
package garnolor;

public class GarnoLor {
	public static void main(String[] args) {

    }
}
