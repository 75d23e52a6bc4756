package edu.byu.lib.util;

import java.io.File;

import org.antlr.v4.Tool;
import org.antlr.v4.runtime.tree.ParseTree;

public class AntlrUtils {

    public static void compile(File grammarFile, String packaje) {
        // Runs the ANTLR tool with command-line arguments, so the generated sources carry the given
        // package. Its main method would end the JVM, so the tool is run directly instead.
        Tool tool = new Tool(new String[] {"-package", packaje, grammarFile.getPath()});
        tool.processGrammarsOnCommandLine();
        if (tool.getNumErrors() > 0) {
            throw new IllegalArgumentException(tool.getNumErrors() + " errors in " + grammarFile);
        }
    }

    public static String buildTree(ParseTree tree) {
        StringBuilder builder = new StringBuilder();
        buildTree(tree, builder, "");
        return builder.toString();
    }

    /**
     * Writes one line per node, then recurses into its children with two more spaces of indent, so
     * depth shows as indentation.
     */
    private static void buildTree(ParseTree tree, StringBuilder builder, String indent) {
        builder.append(indent)
            .append("\"").append(tree.getText()).append("\"")
            .append("                --> ")
            .append(tree.getClass().getSimpleName()).append(" ").append(tree.getPayload())
            .append("\n");
        for (int i = 0; i < tree.getChildCount(); i++) {
            buildTree(tree.getChild(i), builder, indent + "  ");
        }
    }
}
