package edu.byu.lib.util;

import java.io.File;
import java.nio.file.Files;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.tool.Grammar;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AntlrUtilsTest {

  private static final String GRAMMAR = "grammar Words;\ns : ID+ ;\nID : [a-z]+ ;\nWS : [ ]+ -> skip ;\n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The child JVM of testCompile: compile ends the JVM it runs in. */
  public static void main(String[] args) {
    AntlrUtils.compile(new File(args[0]), args[1]);
  }

  @Test
  public void testCompile() throws Exception {
    File grammar = new File(folder.getRoot(), "Words.g4");
    Files.writeString(grammar.toPath(), GRAMMAR);
    Process process = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), AntlrUtilsTest.class.getName(),
        grammar.getPath(), "org.example.words").inheritIO().start();
    Assert.assertEquals(0, process.waitFor());
    String parser = Files.readString(new File(folder.getRoot(), "WordsParser.java").toPath());
    Assert.assertTrue(parser.contains("package org.example.words;"));
  }

  @Test
  public void testBuildTree() throws Exception {
    Grammar grammar = new Grammar(GRAMMAR);
    CommonTokenStream tokens = new CommonTokenStream(grammar.createLexerInterpreter(CharStreams.fromString("ab cd")));
    ParseTree tree = grammar.createParserInterpreter(tokens).parse(grammar.getRule("s").index);
    String[] lines = AntlrUtils.buildTree(tree).split("\n");
    Assert.assertEquals(3, lines.length);
    Assert.assertTrue(lines[0], lines[0].startsWith("\"abcd\" "));
    Assert.assertTrue(lines[1], lines[1].startsWith("  \"ab\" "));
    Assert.assertTrue(lines[2], lines[2].startsWith("  \"cd\" "));
  }
}
