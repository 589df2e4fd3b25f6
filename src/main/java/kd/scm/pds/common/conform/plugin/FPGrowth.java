package kd.scm.pds.common.conform.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Simplified FP-Growth algorithm implementation
 * Used to find frequent itemsets from transaction data
 */
public class FPGrowth {
    
    // FP tree node structure
    static class FPNode {
        String item; // Item
        int count; // Count
        FPNode parent; // Parent node
        /**
         * Links all nodes of the same item in creation order. The header table's head starts this
         * chain, and mining walks it to collect every path that ends in the item.
         */
        FPNode next; // Next node with the same item (node-link list of the header table)
        Map<String, FPNode> children; // Children nodes
        
        public FPNode(String item, int count, FPNode parent) {
            this.item = item;
            this.count = count;
            this.parent = parent;
            this.children = new HashMap<>();
            this.next = null;
        }
        
        public void increment(int count) {
            this.count += count;
        }
    }
    
    // Header table item
    static class HeaderTableItem {
        int count; // Count
        FPNode head; // Head of the node-link list of this item in the FP tree
        
        public HeaderTableItem(int count) {
            this.count = count;
            this.head = null;
        }
    }
    
    private List<List<String>> transactions; // Transactions (each sublist contains supplier IDs participating in the same project)
    private double minSupport; // Minimum support threshold
    private int minSupportCount; // Minimum support count
    private Map<List<String>, Integer> frequentItemsets; // Frequent itemsets and their count
    private List<Map.Entry<List<String>, Integer>> sortedItemsets;
    /**
     * Constructor
     * @param transactions Transaction database (each sublist represents a supplier set participating in the same project)
     * @param minSupport Minimum support threshold (fraction of the transaction count)
     */
    public FPGrowth(List<List<String>> transactions, double minSupport) {
        this.transactions = transactions;
        // minSupport is a fraction and is turned into a whole count by rounding up. For example,
        // 250 transactions at 0.01 give 2.5, which becomes 3. Below 100 transactions at 0.01 the
        // count is 1, and with no transactions it is 0, so every item passes.
        this.minSupport = minSupport;
        // Calculate minimum support count
        this.minSupportCount = (int) Math.ceil(transactions.size() * minSupport);
        this.frequentItemsets = new HashMap<>();
    }
    
    /**
     * Build the first scan count table (frequency statistics for items)
     * @return Item count map
     */
    private Map<String, HeaderTableItem> buildHeaderTable() {
        // Count occurrences of each item
        Map<String, Integer> itemCount = new HashMap<>();
        for (List<String> transaction : transactions) {
            for (String item : transaction) {
                // Counts occurrences, so an item repeated inside one transaction is counted more
                // than once.
                itemCount.put(item, itemCount.getOrDefault(item, 0) + 1);
            }
        }
        
        // Filter out items that meet minimum support count
        Map<String, HeaderTableItem> headerTable = new HashMap<>();
        for (Map.Entry<String, Integer> entry : itemCount.entrySet()) {
            // Items exactly at the threshold are kept.
            if (entry.getValue() >= minSupportCount) {
                headerTable.put(entry.getKey(), new HeaderTableItem(entry.getValue()));
            }
        }
        
        return headerTable;
    }
    
    /**
     * Build FP tree
     * @param headerTable Header table (frequency statistics for items)
     * @return FP tree root node
     */
    private FPNode buildFPTree(Map<String, HeaderTableItem> headerTable) {
        // Create root node
        FPNode root = new FPNode("null", 0, null);
        
        // Build FP tree for each transaction
        for (List<String> transaction : transactions) {
            // Remove items that don't meet minimum support count and sort by frequency in descending order
            List<String> filteredTransaction = transaction.stream()
                .filter(headerTable::containsKey)
                .sorted((a, b) -> {
                    // Every item reaching the comparator passed the containsKey filter, so get
                    // never returns null here.
                    int countA = headerTable.get(a).count;
                    int countB = headerTable.get(b).count;
                    if (countA != countB) {
                        // One fixed order (count descending, then name) makes transactions with
                        // the same items take the same path. For example, counts A=5, B=5, C=2
                        // give A,B,C whatever the input order.
                        return Integer.compare(countB, countA); // Sort by frequency in descending order
                    } else {
                        return a.compareTo(b); // Sort by name in ascending order if frequencies are equal
                    }
                })
                .collect(Collectors.toList());
            
            // Insert transaction into FP tree
            insertTransaction(filteredTransaction, root, headerTable);
        }
        
        return root;
    }
    
    /**
     * Insert a single transaction into the FP tree
     * @param transaction The transaction
     * @param node Current node
     * @param headerTable Header table
     */
    private void insertTransaction(List<String> transaction, FPNode node, Map<String, HeaderTableItem> headerTable) {
        // Each item moves one level down. An existing child is reused and counted up; otherwise a
        // new branch starts. So [A,B] and [A,C] share node A with count 2.
        for (String item : transaction) {
            // Check if child node already exists
            FPNode child = node.children.get(item);
            
            if (child == null) {
                // Create new child node
                child = new FPNode(item, 1, node);
                node.children.put(item, child);
                
                // Update header table link
                HeaderTableItem headerItem = headerTable.get(item);
                // headerTable.get(item) is never null because buildFPTree passes only items that
                // are in the header table.
                if (headerItem.head == null) {
                    headerItem.head = child;
                } else {
                    // Otherwise append to the end of the node-link list
                    FPNode current = headerItem.head;
                    // Appending at the tail keeps the chain in creation order. The walk takes time
                    // linear in the chain length.
                    while (current.next != null) {
                        current = current.next;
                    }
                    current.next = child;
                }
            } else {
                // Increase child node count
                child.increment(1);
            }
            
            // Move to the next node
            node = child;
        }
    }
    
    /**
     * Mine frequent itemsets
     */
    public void mineFrequentItemsets() {
        // Construct FP tree
        Map<String, HeaderTableItem> headerTable = buildHeaderTable();
        // The returned root is not kept. The call matters because it fills the head and next links
        // in headerTable, which the loop below walks.
        buildFPTree(headerTable);
        
        // Traverse each item and mine frequent itemsets starting from that item
        List<String> headerItems = new ArrayList<>(headerTable.keySet());
        // Sorted by ascending count and walked from the end, so mining starts with the most
        // frequent item. Ties follow HashMap key order.
        Collections.sort(headerItems, (a, b) -> Integer.compare(headerTable.get(a).count, headerTable.get(b).count));
        
        // Mining from the item with the highest frequency
        for (int i = headerItems.size() - 1; i >= 0; i--) {
            String item = headerItems.get(i);
            HeaderTableItem headerItem = headerTable.get(item);
            
            // Start mining frequent patterns from every item that meets minimum support count
            List<String> suffix = new ArrayList<>();
            suffix.add(item);
            // A single item's support is its count from the first scan.
            frequentItemsets.put(new ArrayList<>(suffix), headerItem.count);
            
            // Construct conditional pattern base
            Map<List<String>, Integer> conditionalPatternBase = new HashMap<>();
            FPNode node = headerItem.head;
            
            while (node != null) {
                List<String> prefixPath = new ArrayList<>();
                FPNode parent = node.parent;
                
                // Traverse upward to build the prefix path of the current item
                while (parent != null && !parent.item.equals("null")) {
                    // Inserting at the front keeps the path in root-to-leaf order. For example,
                    // root→A→B→C gives [A,B] for node C. The walk stops at the root, which is
                    // marked by the item "null".
                    prefixPath.add(0, parent.item);
                    parent = parent.parent;
                }
                
                // A node directly under the root has no prefix and adds nothing to the pattern
                // base.
                if (!prefixPath.isEmpty()) {
                    // The path is weighted by this node's count, not its ancestors', because only
                    // that many transactions reach the item along this path.
                    conditionalPatternBase.put(prefixPath, node.count);
                }
                
                node = node.next;
            }
            
            // Recursively mine conditional pattern base
            if (!conditionalPatternBase.isEmpty()) {
                mineConditionalFPTree(conditionalPatternBase, suffix);
            }
        }
        
        // Sort frequent itemsets
        sortResults();
    }
    
    /**
     * Mine conditional FP tree
     * @param conditionalPatternBase Conditional pattern base
     * @param suffix Suffix pattern
     */
    private void mineConditionalFPTree(Map<List<String>, Integer> conditionalPatternBase, List<String> suffix) {
        // Convert conditional pattern base to transaction data
        List<List<String>> conditionalTransactions = new ArrayList<>();
        for (Map.Entry<List<String>, Integer> entry : conditionalPatternBase.entrySet()) {
			// Each path is repeated as many times as its count. For example, [A,B] with count 3
			// becomes three transactions [A,B].
			for (int j = 0; j < entry.getValue(); j++) {
				conditionalTransactions.add(new ArrayList<>(entry.getKey()));
			}
        }
        
        if (conditionalTransactions.isEmpty()) {
            return;
        }
        
        // Construct FP tree for conditional transactions
        FPGrowth conditionalMiner = new FPGrowth(conditionalTransactions, this.minSupport);
        conditionalMiner.minSupportCount = this.minSupportCount;
        Map<String, HeaderTableItem> conditionalHeaderTable = conditionalMiner.buildHeaderTable();
        conditionalMiner.buildFPTree(conditionalHeaderTable);
        
        // Mining frequent itemsets for each item in conditional FP tree
        for (Map.Entry<String, HeaderTableItem> entry : conditionalHeaderTable.entrySet()) {
            List<String> newSuffix = new ArrayList<>(suffix);
            // The conditional item goes in front of the suffix. For example, suffix [C] and item B
            // give [B,C].
            newSuffix.add(0, entry.getKey());
            
            HeaderTableItem headerItem = entry.getValue();
            // This count is the number of transactions holding both this item and the whole
            // suffix.
            frequentItemsets.put(new ArrayList<>(newSuffix), headerItem.count);
            
            // Construct conditional pattern base for current item
            Map<List<String>, Integer> newConditionalPatternBase = new HashMap<>();
            FPNode node = headerItem.head;
            
            while (node != null) {
                List<String> prefixPath = new ArrayList<>();
                FPNode parent = node.parent;
                
                // Traverse upward to build prefix path
                while (parent != null && !parent.item.equals("null")) {
                    prefixPath.add(0, parent.item);
                    parent = parent.parent;
                }
                
                if (!prefixPath.isEmpty()) {
                    newConditionalPatternBase.put(prefixPath, node.count);
                }
                
                node = node.next;
            }
            
            // Recursively mine new conditional pattern base
            if (!newConditionalPatternBase.isEmpty()) {
                mineConditionalFPTree(newConditionalPatternBase, newSuffix);
            }
        }

		// Sort frequent itemsets
		List<Map.Entry<List<String>, Integer>> sortedItemsets = new ArrayList<>(frequentItemsets.entrySet());
		// Orders shortest first. mineFrequentItemsets calls sortResults after all recursion, so
		// the list callers see is longest first.
		sortedItemsets.sort((a, b) -> {
			// Sort by pattern length, shorter patterns first
			if (a.getKey().size() != b.getKey().size()) {
				return Integer.compare(a.getKey().size(), b.getKey().size());
			}
			// If pattern lengths are equal, sort by count in descending order
			return Integer.compare(b.getValue(), a.getValue());
		});

		setSortedItemsets(sortedItemsets);
    }
    
    /**
     * Sort results by frequent itemset length and count
     */
    private void sortResults() {
        List<Map.Entry<List<String>, Integer>> sortedItemsets = new ArrayList<>(frequentItemsets.entrySet());
        sortedItemsets.sort((a, b) -> {
            // First sort by itemset length in descending order
            if (a.getKey().size() != b.getKey().size()) {
                // Longest itemsets first, then higher count. This is the order getSortedItemsets
                // returns after mining.
                return -Integer.compare(a.getKey().size(), b.getKey().size());
            }
            // If lengths are equal, sort by count in descending order
            return Integer.compare(b.getValue(), a.getValue());
        });
        
        setSortedItemsets(sortedItemsets);
    }
    
    /**
     * Get frequent itemsets
     * @return Frequent itemsets map (frequent itemset -> count)
     */
    public Map<List<String>, Integer> getFrequentItemsets() {
        return frequentItemsets;
    }

	/**
	 * Null until mineFrequentItemsets has run.
	 */
	public List<Map.Entry<List<String>, Integer>> getSortedItemsets() {
		return sortedItemsets;
	}

	public void setSortedItemsets(List<Map.Entry<List<String>, Integer>> sortedItemsets) {
		this.sortedItemsets = sortedItemsets;
	}
}
