// A product's use of the library: java -cp "target/classes:target/dependency/*" examples/ScorpionExample.java PRODUCT VERSION [KEY]

import com.evrovik.scorpion.Scorpion;

public class ScorpionExample {

	public static void main(String[] args) throws Exception {
		Scorpion scorpion = new Scorpion(args[0], args[1]);
		System.out.println("Locked: " + scorpion.isLocked());
		System.out.println("Days since installation: " + scorpion.installationDays());
		// A key is optional; without a third argument no unlock is tried.
		if(args.length > 2) {
			scorpion.unlock(args[2]);
			System.out.println("Locked after unlock: " + scorpion.isLocked());
		}
		System.out.println("Server update: " + scorpion.serverUpdate());
	}
}
