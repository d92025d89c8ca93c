/*
 * Builds a binary hash tree over a byte array that is cut into fixed-size shards, and compares two
 * such trees to find the shard indexes whose content matches. The public createTree hashes each
 * shard into a leaf, then pairs nodes level by level until one root remains, and stores the leaf
 * count afterwards. getEqualPageIndexs walks both trees from the root. It adds a whole index range
 * wherever two subtree digests match and descends wherever they differ. The string and print
 * methods lay out the same nodes for reading.
 */
package merkletree;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MerkleTree implements Serializable {
	private static final long serialVersionUID = 7077452868881096887L;
	private TreeNode root = null;
	private int leafCount;

	private MerkleTree(TreeNode root) {
		super();
		this.root = root;
	}

	public static MerkleTree createTree(MessageDigest md, int shardSize,
			byte[] data) {
		List<TreeNode> leafs = new LinkedList<TreeNode>();
		if (data != null) {
			// shardSize must be positive for the loop to advance; the last shard may be shorter,
			// so 10 bytes with shardSize 4 give shards of 4, 4 and 2 bytes.
			for (int i = 0; i < data.length; i += shardSize) {
				leafs.add(new TreeNode(md, Arrays.copyOfRange(data, i,
						Math.min(i + shardSize, data.length))));
			}
		}
		int leafCount = leafs.size();

		MerkleTree ret = createTree(md, leafs);
		// The private constructor leaves leafCount at zero, so it is set here only on the tree
		// returned to the caller.
		ret.setLeafCount(leafCount);

		return ret;
	}

	/**
	 * Each call pairs neighbours left to right into parents and recurses on the parents, so 5
	 * nodes become 3, then 2, then 1.
	 */
	private static MerkleTree createTree(MessageDigest md, List<TreeNode> nodes) {
		if (nodes.isEmpty()) {
			return new MerkleTree(null);
		} else if (nodes.size() == 1) {
			return new MerkleTree(nodes.remove(0));
		} else {
			List<TreeNode> intNodes = new LinkedList<TreeNode>();
			while (nodes.size() != 0) {
				TreeNode left = nodes.remove(0);
				TreeNode right = null;
				// With an odd count, remove on the emptied list throws and is swallowed, so the
				// last parent gets a null right child.
				try {
					right = nodes.remove(0);
				} catch (Exception e) {
				}
				intNodes.add(new TreeNode(md, left, right));
			}

			return createTree(md, intNodes);
		}
	}

	public int getHeight() {
		if (root == null) {
			return 0;
		} else {
			return root.height();
		}
	}

	public List<TreeNode> getLeafs() {
		List<TreeNode> ret = new LinkedList<TreeNode>();
		this.getLeafs(ret, root);
		return ret;
	}

	private void getLeafs(List<TreeNode> leafs, TreeNode crt) {
		if (crt == null)
			return;

		if (crt.isLeaf()) {
			leafs.add(crt);
		} else {
			getLeafs(leafs, crt.leftTree());
			getLeafs(leafs, crt.rightTree());
		}
	}

	public int getLeafCount() {
		return leafCount;
	}

	public void setLeafCount(int leafCount) {
		this.leafCount = leafCount;
	}

	public List<Integer> getEqualPageIndexs(MerkleTree other) {
		List<Integer> pages = new LinkedList<Integer>();
		if (root == null || other == null || other.root == null)
			return pages;

		// Identical roots mean every shard matches, so indexes 0 to leafCount-1 are returned.
		if (Arrays.equals(root.digest(), other.root.digest())) {
			for (int i = 0; i < leafCount; i++)
				pages.add(i);
			return pages;
		} else if (root.isLeaf() || other.root.isLeaf()) {
			return pages;
		}

		if (Arrays.equals(root.left.digest(), other.root.left.digest())) {
			// The root's index span is taken as 2 to the power of its height, split evenly; height
			// 3 gives the left side 0 to 3 and the right side 4 to 7.
			for (int i = 0; i < (int) Math.pow(2, root.height()) / 2; i++) {
				pages.add(i);
			}
		} else {
			searchEquals(pages, root.left, other.root.left, 0);
		}
		if (Arrays.equals(root.right.digest(), other.root.right.digest())) {
			for (int i = (int) Math.pow(2, root.height()) / 2; i < (int) Math
					.pow(2, root.height()); i++) {
				pages.add(i);
			}
		} else {
			searchEquals(pages, root.right, other.root.right,
					(int) Math.pow(2, root.height()) / 2);
		}
		// Power-of-two spans can reach past the real leaf count. Indexes are added in ascending
		// order, so any out-of-range ones sit at the end and are trimmed there.
		while (!pages.isEmpty() && pages.get(pages.size() - 1) >= leafCount)
			pages.remove(pages.size() - 1);

		return pages;
	}

	/**
	 * Same halving rule as getEqualPageIndexs, offset by leftMostIdx; at a leaf it adds only that
	 * one index, and only when the digests match.
	 */
	private void searchEquals(List<Integer> pages, TreeNode one, TreeNode other,
			int leftMostIdx) {
		if (one.isLeaf() || other.isLeaf()) {
			if (Arrays.equals(one.digest(), other.digest())) {
				pages.add(leftMostIdx);
			}
			return;
		}
		if (Arrays.equals(one.left.digest(), other.left.digest())) {
			for (int i = leftMostIdx; i < (int) Math.pow(2, one.height()) / 2
					+ leftMostIdx; i++) {
				pages.add(i);
			}
		} else {
			searchEquals(pages, one.left, other.left, 0 + leftMostIdx);
		}
		// A right child can be null where an odd pairing left it out, and then that side is
		// skipped.
		if (one.right != null && other.right != null) {
			if (Arrays.equals(one.right.digest(), other.right.digest())) {
				for (int i = (int) Math.pow(2, one.height()) / 2 + leftMostIdx; i < (int) Math
						.pow(2, one.height()) + leftMostIdx; i++) {
					pages.add(i);
				}
			} else {
				searchEquals(pages, one.right, other.right,
						(int) Math.pow(2, one.height()) / 2 + leftMostIdx);
			}
		}

		return;
	}

	static String toHexString(byte[] array) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		// Const
		final int kFirstDigit = '0';
		boolean isFirst = true;
		for (int idx = 0; idx < array.length; ++idx) {
			byte b = array[idx];
			if (isFirst) {
				isFirst = false;
			} else {
				builder.append(",");
			}

			// top 4 bits
			int c1 = ((b & 0xf0) >> 4);
			// bottom 4 bits
			int c2 = (b & 0x0f);
			// Nibbles 10 to 15 get 7 added so that adding '0' lands on 'A' to 'F'; 11 becomes 18,
			// which prints 'B'.
			c1 += c1 / 10 * 7;
			c2 += c2 / 10 * 7;
			builder.append((char) (c1 + kFirstDigit));
			builder.append((char) (c2 + kFirstDigit));
		}
		builder.append("]");
		return builder.toString();
	}

	private List<List<TreeNode>> traverseLevels(TreeNode root) {
		if (root == null) {
			return Collections.emptyList();
		}
		List<List<TreeNode>> levels = new LinkedList<List<TreeNode>>();
		Queue<TreeNode> nodes = new LinkedList<TreeNode>();
		nodes.add(root);
		// Create levels
		while (!nodes.isEmpty()) {
			List<TreeNode> level = new ArrayList<TreeNode>(nodes.size());
			levels.add(level);
			// Iterating a snapshot keeps children queued during this pass for the next level,
			// while poll drops each processed node from the front.
			for (TreeNode node : new ArrayList<TreeNode>(nodes)) {
				level.add(node);
				if (node.left != null) {
					nodes.add(node.left);
				}
				if (node.right != null) {
					nodes.add(node.right);
				}
				nodes.poll();
			}
		}
		return levels;
	}

	@Override
	public String toString() {
		String ret = "\n";
		List<List<TreeNode>> levels = traverseLevels(root);
		for (List<TreeNode> level : levels) {
			for (TreeNode node : level) {
				ret += node.height()+" : "+node.toString() + " ";
			}
			ret += "\n";
		}
		return ret;
	}

	private void prettyPrint(TreeNode node, int indent) {
		if (node == null)
			return;
		for (int i = 0; i < indent; i++) {
			System.out.print(" ");
		}
		System.out.println(node);
		if (node.left != null || node.right != null) {
			// Left children move in by half the indent and right children move out by half,
			// spreading the tree sideways.
			prettyPrint(node.left, indent - indent/2);
			prettyPrint(node.right, indent + indent/2);
		}
	}

	public void prettyPrint() {
		// The starting indent is half of 2 to the power of the height, so taller trees start
		// further right.
		prettyPrint(root, (int)Math.pow(2, getHeight())/2);
	}
}
