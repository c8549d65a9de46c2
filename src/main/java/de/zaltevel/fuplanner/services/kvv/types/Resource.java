/*
 * Models course resources as a tree. The abstract base holds the shared metadata. Folder holds
 * child resources, File adds a type string, and Document adds a body and a list of download links.
 * getTreeNode builds the TreeNode tree for the UI, with Folder recursing into its children. Each
 * subclass supplies its row layout id. Every hashCode adds subclass fields and the class's simple
 * name to the base hash, so a Folder and a File with the same metadata hash differently.
 */
package de.zaltevel.fuplanner.services.kvv.types;

import com.google.android.gms.common.internal.Objects;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.tools.ui.treeview.LayoutItemType;
import de.zaltevel.fuplanner.tools.ui.treeview.TreeNode;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class Resource implements Serializable {
    final String author;
    final String url;
    final long modifiedDate;
    final String title;
    private final String container;
    /**
     * visible is kept but is left out of hashCode.
     */
    private final boolean visible;

    Resource(String author, String title, long modifiedDate, String url, boolean visible, String container) {
        this.author = author;
        this.title = title;
        this.modifiedDate = modifiedDate;
        this.url = url;
        this.visible = visible;
        this.container = container;
    }

    public String getAuthor() {
        return author;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getContainer() {
        return container;
    }

    public boolean isVisible() {
        return visible;
    }



    /**
     * Base hash of author, container, modified date, title and url, which every subclass extends.
     */
    public int hashCode() {
        return Objects.hashCode(getAuthor(), getContainer(), getModifiedDate(), getTitle(), getUrl());
    }


    public abstract TreeNode getTreeNode();

    public static class Folder extends Resource implements LayoutItemType {
        /**
         * Children keep insertion order, and get(i) and size() index into that order.
         */
        private final ArrayList<Resource> children;

        public Folder(String author, String title, long modifiedDate, String url, boolean visible, String container) {
            super(author, title, modifiedDate, url, visible, container);
            this.children = new ArrayList<>();
        }

        public void add(Resource resource) {
            children.add(resource);
        }

        public Resource get(int i) {
            return children.get(i);
        }

        public int size() {
            return children.size();
        }

        public String toString() {
            return "Resource{" +
                    "author='" + author + '\'' +
                    ", modifiedDate=" + modifiedDate +
                    ", title='" + title + '\'' +
                    ", url='" + url + '\'' +
                    ", children='" + children + '\'' +
                    '}';
        }

        /**
         * Recursion depth follows folder nesting, and a folder with no children becomes a leaf
         * node.
         */
        public TreeNode getTreeNode() {
            TreeNode treeNode = new TreeNode<>(this);
            for(Resource resource: children) {
                treeNode.addChild(resource.getTreeNode());
            }
            return treeNode;
        }

        public int hashCode() {
            // ArrayList.hashCode folds in each child's hash, so a change anywhere below this
            // folder changes its hash.
            return Objects.hashCode(super.hashCode(), children, getClass().getSimpleName());
        }

        @Override
        public int getLayoutId() {
            // Each resource kind chooses its own row layout through LayoutItemType; folders use
            // the directory row.
            return R.layout.item_dir;
        }
    }

    public static class File extends Resource implements LayoutItemType {
        private final String type;

        public File(String author, String title, long modifiedDate, String url, boolean visible, String container, String type) {
            super(author, title, modifiedDate, url, visible, container);
            this.type = type;
        }

        public String toString() {
            return "Resource{" +
                    "author='" + author + '\'' +
                    ", modifiedDate=" + modifiedDate +
                    ", title='" + title + '\'' +
                    ", url='" + url + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }

        public TreeNode getTreeNode() {
            return new TreeNode<>(this);
        }

        public int hashCode() {
            return Objects.hashCode(super.hashCode(), type, getClass().getSimpleName());
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_file;
        }
    }

    public static class Document extends Resource implements LayoutItemType {
        /**
         * Download links in the order addUrl was called, read back by index through getUrl and
         * size.
         */
        private final ArrayList<DownloadFile> urls;
        private final String body;

        public Document(String author, String title, long modifiedDate, String url, boolean visible, String container, String body) {
            super(author, title, modifiedDate, url, visible, container);
            this.body = body;
            urls = new ArrayList<>();
        }

        public String toString() {
            return "Resource{" +
                    "author='" + author + '\'' +
                    ", modifiedDate=" + modifiedDate +
                    ", title='" + title + '\'' +
                    ", url='" + url + '\'' +
                    ", body='" + body + '\'' +
                    ", urls='" + urls + '\'' +
                    '}';
        }

        public String getBody() {
            return body;
        }

        public void addUrl(String url, String title) {
            this.urls.add(new DownloadFile(url, title));
        }

        public DownloadFile getUrl(int i) {
            return this.urls.get(i);
        }
        public int size() {
            return urls.size();
        }

        /**
         * A Document is always a leaf; its download links do not become child nodes.
         */
        public TreeNode getTreeNode() {
            TreeNode treeNode = new TreeNode<>(this);
            return treeNode;
        }

        public int hashCode() {
            // Includes the links, which hash through DownloadFile.hashCode, and the body, so an
            // edited text or link list changes the hash.
            return Objects.hashCode(super.hashCode(), urls, body, getClass().getSimpleName());
        }

        @Override
        public int getLayoutId() {
            return R.layout.list_announcement_items;
        }

        /**
         * A non-static inner class, so each link keeps a reference to its Document and is
         * serialized along with it.
         */
        public class DownloadFile implements Serializable {
            public final String url;
            public final String name;

            public DownloadFile(String url, String name) {
                this.url = url;
                this.name = name;
            }

            public int hashCode() {
                return Objects.hashCode(url, name);
            }
        }
    }
}
