/*
 * Builds a revision graph from Revision records carrying a UUID and an optional parent UUID, and
 * answers queries over it. createRevisionTree creates one node per record, links each to its
 * parent, and records as roots both parentless records and parents named but absent from the
 * input. The other methods walk from those roots through children sets, which iterate in UUID
 * order, to collect descendants, list nodes depth-first, follow a first-child chain to a leaf, or
 * find the deepest point where two trees still agree.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.dorroria.ccps.geopackage.sync.Revision;

public final class RevisionTree {
    private List<RevisionNode> rootNodes;
    public HashMap<UUID, RevisionNode> revisionsMap;

    private RevisionTree(List<RevisionNode> rootNodes, HashMap<UUID, RevisionNode> revisionsMap) {
        this.rootNodes = rootNodes;
        this.revisionsMap = revisionsMap;
    }

    /**
     * One root is returned as is; several roots get a new node, not entered in revisionsMap, that
     * holds them as children without setting their parents; no roots give null.
     */
    public final RevisionNode getRoot() {
        RevisionNode parent = null;
        if (this.rootNodes != null && !this.rootNodes.isEmpty()) {
            if (this.rootNodes.size() == 1) {
                parent = this.rootNodes.get(0);
            } else {
                parent = new RevisionNode(UUID.fromString("00000000-0000-0000-0000-000000000000"));
                parent.getChildren().addAll(this.rootNodes);
            }
        }
        return parent;
    }

    /**
     * For a revision with no parents the result is every other root plus all descendants of every
     * root, not just its own; for any other revision it is all its descendants. An unknown UUID
     * gives an empty set.
     */
    public final Set<UUID> getChildRevisions(UUID revision) {
        Set<UUID> childRevisions = new HashSet<UUID>();

        RevisionNode revNode = this.revisionsMap.get(revision);
        if (revNode != null) {
            if (revNode.getParents() == null || revNode.getParents().isEmpty()) {
                for (RevisionNode rootNode : this.rootNodes) {
                    if (!revision.equals(rootNode.getUuid())) {
                        childRevisions.add(rootNode.getUuid());
                    }
                    getChildRevisions(rootNode.getChildren(), childRevisions);
                }
            } else {
                getChildRevisions(revNode.getChildren(), childRevisions);
            }
        }
        return childRevisions;
    }

    private void getChildRevisions(TreeSet<RevisionNode> children, Set<UUID> allChildRevisions) {
        if (children != null) {
            for (RevisionNode node : children) {
                // add returns false for a node already collected, so a node reachable through two
                // parents is walked only once.
                if (allChildRevisions.add(node.getUuid())) {
                    getChildRevisions(node.getChildren(), allChildRevisions);
                }
            }
        }
    }

    public final LinkedHashMap<UUID, RevisionNode> flattenTree() {
        LinkedHashMap<UUID, RevisionNode> revisions = new LinkedHashMap<UUID, RevisionNode>();
        if (this.rootNodes != null) {
            for (RevisionNode rootNode : this.rootNodes) {
                flattenTree(rootNode, revisions);
            }
        }
        return revisions;
    }

    /**
     * Pre-order depth-first walk; a node already in the map is skipped with its subtree, so a node
     * with several parents keeps the position of its first visit.
     */
    private void flattenTree(RevisionNode rev, LinkedHashMap<UUID, RevisionNode> flattenTree) {
        if (flattenTree.containsKey(rev.getUuid())) {
            return;
        }

        flattenTree.put(rev.getUuid(), rev);

        for (RevisionNode childRev : rev.getChildren()) {
            flattenTree(childRev, flattenTree);
        }
    }

    /**
     * Follows the smallest-UUID child at each level from the first root down to a node with no
     * children and returns it; no roots give null.
     */
    public final RevisionNode getLeaf() {
        RevisionNode leaf = null;

        if (this.rootNodes != null && !this.rootNodes.isEmpty()) {
            for (RevisionNode rootNode : this.rootNodes) {
                leaf = rootNode;
                while (!leaf.getChildren().isEmpty()) {
                    leaf = leaf.getChildren().first();

                    if (leaf == null) {
                        break;
                    }
                }

                if (leaf != null) {
                    break;
                }
            }
        } else {
            leaf = null;
        }

        return leaf;
    }

    /**
     * Returns null when the two UUIDs differ. When they match and both nodes have the same
     * non-zero number of children, children are paired in UUID order and compared recursively; if
     * every pair agrees on one deepest node, that node is returned, otherwise revision itself is.
     * Example: A→B→C in both trees gives C for A, while A whose two children resolve to different
     * nodes gives A. Results are cached in seenRevisions by UUID string, so a shared subtree is
     * compared once.
     */
    public final RevisionNode findDeepestCommonRevisionNode(RevisionNode revision, RevisionNode targetRevisionNode, Map<String, RevisionNode> seenRevisions) {
        RevisionNode deepestRootNode = null;

        if (revision.getUuid().equals(targetRevisionNode.getUuid())) {

            if (seenRevisions.containsKey(revision.getUuid().toString())) {
                deepestRootNode = seenRevisions.get(revision.getUuid().toString());
            } else {
                deepestRootNode = revision;
                if (revision.getChildren().size() == targetRevisionNode.getChildren().size() && revision.getChildren().size() > 0) {
                    final Iterator<RevisionNode> revisionIterator = revision.getChildren().iterator();
                    final Iterator<RevisionNode> targetRevisionIterator = targetRevisionNode.getChildren().iterator();

                    boolean sameTrees = true;
                    RevisionNode previousDeepestRootNode = null;

                    while (revisionIterator.hasNext() && targetRevisionIterator.hasNext()) {

                        deepestRootNode = findDeepestCommonRevisionNode(revisionIterator.next(), targetRevisionIterator.next(), seenRevisions);

                        if (deepestRootNode == null) {
                            sameTrees = false;
                            break;
                        }

                        if (previousDeepestRootNode != null) {
                            if (deepestRootNode.getUuid().equals(previousDeepestRootNode.getUuid())) {
                                previousDeepestRootNode = deepestRootNode;
                            } else {
                                sameTrees = false;
                                break;
                            }
                        } else {
                            previousDeepestRootNode = deepestRootNode;
                        }
                    }

                    if (!sameTrees) {
                        deepestRootNode = revision;
                    }
                }

                seenRevisions.put(revision.getUuid().toString(), deepestRootNode);
            }
        }
        return deepestRootNode;
    }

    /**
     * The first pass makes every node and marks parentless records as roots, so the second pass
     * can link children to parents regardless of input order. A parent UUID without its own record
     * gets a new node that becomes a root; later records naming the same parent find it in the map
     * and link to it.
     */
    public static RevisionTree createRevisionTree(Set<Revision> revisions) {
        HashMap<UUID, RevisionNode> allRevisions = new HashMap<UUID, RevisionNode>();
        List<RevisionNode> rootRevisions = new LinkedList<RevisionNode>();

        for (Revision revision : revisions) {
            RevisionNode revisionNode = new RevisionNode(revision.revision);
            allRevisions.put(revision.revision, revisionNode);

            if (revision.parent_revision == null) {
                rootRevisions.add(revisionNode);
            }
        }

        for (Revision revision : revisions) {
            UUID parentRevisionUUID = revision.parent_revision;

            if (parentRevisionUUID != null) {

                RevisionNode curRevNode = allRevisions.get(revision.revision);
                RevisionNode parentNode = allRevisions.get(parentRevisionUUID);

                if (parentNode == null) {
                    parentNode = new RevisionNode(parentRevisionUUID);
                    allRevisions.put(parentRevisionUUID, parentNode);

                    curRevNode.getParents().add(parentNode);
                    parentNode.getChildren().add(curRevNode);

                    rootRevisions.add(parentNode);
                } else {
                    curRevNode.getParents().add(parentNode);
                    parentNode.getChildren().add(curRevNode);
                }
            }
        }

        return new RevisionTree(rootRevisions, allRevisions);
    }
}
