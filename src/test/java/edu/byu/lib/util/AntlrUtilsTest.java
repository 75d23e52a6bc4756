/*
 * Tests AntlrUtils against a small grammar of lowercase words separated by skipped spaces. compile
 * must write a generated parser next to the grammar under the requested package, and must reject a
 * grammar that refers to an undefined rule. buildTree must render a parse tree as indented lines.
 */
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

  @Test
  public void testCompile() throws Exception {
    File grammar = new File(folder.getRoot(), "Words.g4");
    Files.writeString(grammar.toPath(), GRAMMAR);
    // compile returns to its caller instead of ending the JVM.
    AntlrUtils.compile(grammar, "org.example.words");
    // The parser is read back from the grammar's own folder, so compile has to write its output
    // beside the input file.
    String parser = Files.readString(new File(folder.getRoot(), "WordsParser.java").toPath());
    Assert.assertTrue(parser.contains("package org.example.words;"));

    File broken = new File(folder.getRoot(), "Broken.g4");
    Files.writeString(broken.toPath(), "grammar Broken;\ns : undefined ;\n");
    // A rule naming an undefined rule must surface as IllegalArgumentException rather than ending
    // normally.
    Assert.assertThrows(IllegalArgumentException.class, () -> AntlrUtils.compile(broken, "org.example.broken"));
  }

  @Test
  public void testBuildTree() throws Exception {
    Grammar grammar = new Grammar(GRAMMAR);
    CommonTokenStream tokens = new CommonTokenStream(grammar.createLexerInterpreter(CharStreams.fromString("ab cd")));
    ParseTree tree = grammar.createParserInterpreter(tokens).parse(grammar.getRule("s").index);
    // Tracing "ab cd": WS is skipped, leaving two ID tokens under rule s. The result is a root
    // line for "abcd" and two child lines indented by two spaces. Only the start of each line is
    // checked.
    String[] lines = AntlrUtils.buildTree(tree).split("\n");
    Assert.assertEquals(3, lines.length);
    Assert.assertTrue(lines[0], lines[0].startsWith("\"abcd\" "));
    Assert.assertTrue(lines[1], lines[1].startsWith("  \"ab\" "));
    Assert.assertTrue(lines[2], lines[2].startsWith("  \"cd\" "));
  }
}
