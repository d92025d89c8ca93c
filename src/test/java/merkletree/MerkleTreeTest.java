/*
 * Tests building, printing, serializing and comparing trees made with SHA-256 over data split into
 * 4-byte shards. Helpers supply fresh digests, numbered byte runs and expected index lists. Each
 * test builds trees with createTree, then checks leaves, heights, printed layout, or which shard
 * indexes match another tree.
 */
package merkletree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MerkleTreeTest {

	private static MessageDigest sha() throws Exception {
		return MessageDigest.getInstance("SHA-256");
	}

	/**
	 * Each byte equals its index cast to byte, so every 4-byte shard differs from the others for
	 * counts up to 64.
	 */
	private static byte[] shards(int count) {
		byte[] data = new byte[count * 4];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		return data;
	}

	private static List<Integer> range(int from, int to) {
		List<Integer> ret = new ArrayList<Integer>();
		for (int i = from; i < to; i++) {
			ret.add(i);
		}
		return ret;
	}

	@Test
	public void buildsLeavesInOrderWithAShortLastShard() throws Exception {
		byte[] data = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		// Ten bytes in 4-byte shards give leaves of 4, 4 and 2 bytes, and three leaves need height
		// 2.
		MerkleTree mt = MerkleTree.createTree(sha(), 4, data);
		assertEquals(3, mt.getLeafCount());
		assertEquals(2, mt.getHeight());
		List<TreeNode> leafs = mt.getLeafs();
		assertEquals(3, leafs.size());
		assertArrayEquals(sha().digest(new byte[] { 1, 2, 3, 4 }), leafs.get(0).digest());
		assertArrayEquals(sha().digest(new byte[] { 5, 6, 7, 8 }), leafs.get(1).digest());
		assertArrayEquals(sha().digest(new byte[] { 9, 10 }), leafs.get(2).digest());

		// Sixteen full shards give a balanced tree of height 4, since 2^4 = 16.
		assertEquals(4, MerkleTree.createTree(sha(), 4, shards(16)).getHeight());

		MerkleTree empty = MerkleTree.createTree(sha(), 4, null);
		assertEquals(0, empty.getLeafCount());
		assertEquals(0, empty.getHeight());
		assertTrue(empty.getLeafs().isEmpty());
	}

	@Test
	public void printsLevelsRootFirst() throws Exception {
		MerkleTree mt = MerkleTree.createTree(sha(), 4, new byte[8]);
		List<TreeNode> leafs = mt.getLeafs();
		assertTrue(leafs.get(0).toString().startsWith("[DF,3F,61,98,"));
		MessageDigest md = sha();
		md.update(leafs.get(0).digest());
		md.update(leafs.get(1).digest());
		String root = MerkleTree.toHexString(md.digest());
		// toString lists the levels root first, one line per level, and prefixes each node with
		// its level number.
		assertEquals("\n1 : " + root + " \n0 : " + leafs.get(0) + " 0 : "
				+ leafs.get(1) + " \n", mt.toString());

		MerkleTree three = MerkleTree.createTree(sha(), 4, shards(3));
		String nl = System.lineSeparator();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// prettyPrint writes to System.out, so the output is captured here and the original stream
		// is restored in finally.
		System.setOut(new PrintStream(out, true));
		try {
			mt.prettyPrint();
			MerkleTree.createTree(sha(), 4, null).prettyPrint();
			// Only the two-leaf tree's lines appear, so printing the empty tree wrote nothing.
			assertEquals(" " + root + nl + " " + leafs.get(0) + nl + " "
					+ leafs.get(1) + nl, out.toString());
			out.reset();
			three.prettyPrint();
		} finally {
			System.setOut(stdout);
		}
		// With three leaves, the last printed line is the third leaf indented by two spaces.
		assertTrue(out.toString().endsWith(nl + "  " + three.getLeafs().get(2) + nl));
	}

	@Test
	public void serializedTreeComparesEqualOnEveryPage() throws Exception {
		MerkleTree mt = MerkleTree.createTree(sha(), 4, shards(16));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(mt);
		out.close();
		MerkleTree copy = (MerkleTree) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(16, copy.getLeafCount());
		assertEquals(4, copy.getHeight());
		// The deserialized copy keeps every digest, so all 16 indexes compare equal.
		assertEquals(range(0, 16), mt.getEqualPageIndexs(copy));
	}

	@Test
	public void equalPagesLeaveOutTheChangedShards() throws Exception {
		byte[] data = shards(16);
		byte[] changed = shards(16);
		// Altering one byte in shards 0, 5 and 13 must drop exactly those indexes.
		changed[0 * 4] = 99;
		changed[5 * 4] = 99;
		changed[13 * 4 + 3] = 99;
		List<Integer> expected = range(1, 16);
		expected.remove(Integer.valueOf(5));
		expected.remove(Integer.valueOf(13));
		assertEquals(expected, MerkleTree.createTree(sha(), 4, data)
				.getEqualPageIndexs(MerkleTree.createTree(sha(), 4, changed)));

		MerkleTree one = MerkleTree.createTree(sha(), 4, new byte[] { 1 });
		MerkleTree other = MerkleTree.createTree(sha(), 4, new byte[] { 2 });
		assertTrue(one.getEqualPageIndexs(other).isEmpty());

		byte[] ten = Arrays.copyOf(data, 10);
		// Copying to 12 bytes pads with zeros, so shards 0 and 1 match but {8,9} differs from
		// {8,9,0,0}.
		assertEquals(range(0, 2), MerkleTree.createTree(sha(), 4, ten)
				.getEqualPageIndexs(MerkleTree.createTree(sha(), 4, Arrays.copyOf(ten, 12))));
	}

	@Test
	public void equalPagesStayBelowTheLeafCount() throws Exception {
		byte[] changed = shards(6);
		changed[2 * 4] = 99;
		MerkleTree mt = MerkleTree.createTree(sha(), 4, shards(6));
		// Six leaves do not fill a power-of-two tree, yet the reported indexes must stay within 0
		// to 5.
		assertEquals(range(0, 6), mt.getEqualPageIndexs(
				MerkleTree.createTree(sha(), 4, shards(6))));
		List<Integer> expected = range(0, 6);
		expected.remove(Integer.valueOf(2));
		assertEquals(expected, mt.getEqualPageIndexs(
				MerkleTree.createTree(sha(), 4, changed)));
	}
}
