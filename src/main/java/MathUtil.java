import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Small helpers the game shares: random numbers, the object-slot picks, the bag arrays of the
 * progress record, and sine and cosine in whole degrees scaled by 256.
 */
final class MathUtil {
	/** The class whose getResourceAsStream loads the string tables and text files. */
	static Class resourceOwner = MathUtil.class;
	private static Random random = new Random();

	/** 0..n-1; 0 when n is 0 or less. */
	static int randomInt(int n) {
		if (n <= 0) {
			return 0;
		}
		return random.nextInt(n);
	}

	static void shuffle(int[] values) {
		for (int i = values.length - 1; i > 0; --i) {
			int j = randomInt(i + 1);
			int swap = values[i];
			values[i] = values[j];
			values[j] = swap;
		}
	}

	/** Gives the first free (-1979) slot to kind and returns its index, or -1 when none is free. */
	static int pickFreeSlot(int[] kinds, int kind) {
		for (int i = 0; i < kinds.length; ++i) {
			if (kinds[i] == -1979) {
				kinds[i] = kind;
				return i;
			}
		}
		return -1;
	}

	static int peekBag(int[] bag, int index) {
		return bag[index];
	}

	/** Takes the first entry equal to value out of the bag; the entries behind it move up. */
	static void removeFromBag(int[] bag, int value) {
		for (int i = 0; i < bag.length; ++i) {
			if (bag[i] == value) {
				System.arraycopy(bag, i + 1, bag, i, bag.length - i - 1);
				bag[bag.length - 1] = -1979;
				return;
			}
		}
	}

	static void writeArray(int[] values, DataOutputStream out) throws IOException {
		for (int i = 0; i < values.length; ++i) {
			out.writeInt(values[i]);
		}
	}

	static void readArray(int[] values, DataInputStream in) throws IOException {
		for (int i = 0; i < values.length; ++i) {
			values[i] = in.readInt();
		}
	}

	static int sin(long degrees) {
		return (int) (Math.sin(Math.toRadians(degrees)) * 256);
	}

	static int cos(long degrees) {
		return (int) (Math.cos(Math.toRadians(degrees)) * 256);
	}

	static void releaseResources() {
		System.gc();
	}
}
