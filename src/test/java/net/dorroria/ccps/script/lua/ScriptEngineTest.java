package net.dorroria.ccps.script.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J8: the script engine as the program runs it, functions parsed from CCPS XML. */
@RunWith(RobolectricTestRunner.class)
public class ScriptEngineTest {

	@Before
	public void start() throws Exception {
		Host.start(null);
		Host.define("<Function id=\"Grade\"><Arg name=\"scores\"/><Arg name=\"limit\"/><Script>"
				+ "local total = 0; local seen = ArrayUtils:createNewList(); -- a comment\n"
				+ "for i, s in ipairs(scores) do local total = NumberUtils:add(total, s); seen:add(i); end "
				+ "if (NumberUtils:greaterThan(total, limit)) then return {\"high\", total, seen}; "
				+ "elseif (NumberUtils:equalTo(total, limit)) then return {\"equal\", total}; "
				+ "else return {\"low\", NumberUtils:subtract(limit, total)}; end</Script></Function>");
		Host.define("<Function id=\"ByLength\"><Arg name=\"a\"/><Arg name=\"b\"/><Script>"
				+ "return NumberUtils:subtract(StringUtils:stringLength(a), StringUtils:stringLength(b));</Script></Function>");
	}

	@Test
	public void functionRunsLocalsBranchesLoopAndReturn() {
		String call = "return Functions:callFunction(\"Grade\", {StringUtils:splitAsResizableList(\"3,4\", \",\"), %s});";
		// numeric text passes for Number parameters; the loop index counts from 0
		assertArrayEquals(new Object[] {"high", 7, Arrays.asList(0, 1)}, (Object[]) Host.run(String.format(call, "6")));
		assertArrayEquals(new Object[] {"equal", 7}, (Object[]) Host.run(String.format(call, "7")));
		assertArrayEquals(new Object[] {"low", 2}, (Object[]) Host.run(String.format(call, "9")));
		// missing arguments are nil, an unknown function gives nil
		assertEquals("low", ((Object[]) Host.run("return Functions:callFunction(\"Grade\", {nil, 1});"))[0]);
		assertNull(Host.run("return Functions:callFunction(\"NoSuchFunction\");"));
		// ipairs over a table literal runs the body for each item
		assertEquals(Arrays.asList("a", "b", "c"), Host.run("local seen = ArrayUtils:createNewList(); "
				+ "for i, v in ipairs({\"a\", \"b\", \"c\"}) do seen:add(v); end return seen;"));
	}

	@Test
	public void objectsCallbacksAndScriptCallableRule() throws Exception {
		// a script function as comparator, methods on returned objects, map member access
		assertEquals(Arrays.asList("b", "ccc", "dddd"), Host.run("local l = StringUtils:splitAsResizableList(\"dddd,b,ccc\", \",\"); "
				+ "ArrayUtils:sortList(l, \"ByLength\"); return l;"));
		assertEquals("v", Host.run("local d = DictionaryUtils:createNewDictionary(); d:put(\"k\", \"v\"); return d.k;"));
		assertEquals(Boolean.TRUE, Host.run("return BooleanUtils:and(not BooleanUtils:toBool(\"no\"), true);"));
		// only @ScriptCallable methods of the program's classes run: hasFunction is public but not marked
		assertEquals(Boolean.TRUE, Host.run("return Functions:isNull(nil);"));
		assertNull(Host.run("return Functions:hasFunction(\"Grade\");"));
		assertNull(Host.run("return NoSuchLoadable:anything();"));
		// deferred calls of one function collapse into the last; UI-thread calls run on the main looper
		Host.define("<Function id=\"Mark\"><Arg name=\"v\"/><Script>Global:put(\"marks\", StringUtils:concat(Global:get(\"marks\"), v));</Script></Function>");
		Host.run("Global:put(\"marks\", \"\"); Functions:callDeferredFunction(\"Mark\", {\"a\"}, 100); Functions:callDeferredFunction(\"Mark\", {\"b\"}, 100);");
		Thread.sleep(400);
		Host.run("Functions:callFunctionOnUIThread(\"Mark\", {\"c\"});");
		Host.idle(100);
		assertEquals("bc", Host.run("return Global:get(\"marks\");"));
	}

	@Test
	public void overloadTakingValuesUnconvertedWins() throws Exception {
		// maskScreen(text, allowMaskerCancel), not maskScreen(id, text) with "true": the mask takes a cancel callback
		Host.run("Display:maskScreen(\"Loading\", true);");
		Display.allowMaskerCancel(new Display.Callback() {
			@Override
			protected void _callback() {
			}
		});
		Host.idle(300);
		android.view.View mask = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(Host.dump(mask).contains("\"Loading\""));
		assertNotNull(Host.find(mask, v -> v instanceof android.widget.ImageView && v.hasOnClickListeners()));
	}

	@Test
	public void negationRunsOnceAndTextFitsPrimitiveParameters() throws Exception {
		// "not" on a call that returns nil runs the call once
		Host.define("<Function id=\"Count\"><Script>Global:put(\"count\", NumberUtils:add(Global:get(\"count\"), 1));</Script></Function>");
		Host.run("Global:put(\"count\", 0); if (not Functions:callFunction(\"Count\")) then Global:put(\"negated\", true); end");
		assertEquals(1, Host.run("return Global:get(\"count\");"));
		// numeric and boolean text, as component values give it, converts for int and boolean parameters
		assertArrayEquals(new Object[] {"cdef", true}, (Object[]) Host.run("return {StringUtils:subString(\"abcdef\", \"2\"), ObjectUtils:isNumber(\"1.5\", \"true\")};"));
	}

	@Test
	public void parserSkipsUnsupportedStatementsAndEndsWithTheInput() throws Exception {
		// a global assignment or a call without receiver is skipped, at the top and in a body; an if or for left open ends with the input
		String[] scripts = {"x = 1; print(x); return \"top\";", "if (true) then y = 2; return \"if\"; end",
				"for i, v in ipairs({\"for\"}) do z = v; return v; end", "if (false) then return \"no\"; else return \"else\";",
				"for i, v in ipairs({\"open\"}) do return v;"};
		ExecutorService parser = Executors.newSingleThreadExecutor();
		for (String script : scripts) {
			assertFalse(parser.submit(() -> LuaParser.parse(script, null, new HashSet<>())).get(20, TimeUnit.SECONDS).isEmpty());
		}
		parser.shutdown();
		Object[] results = new Object[scripts.length];
		for (int i = 0; i < scripts.length; i++) {
			results[i] = Host.run(scripts[i]);
		}
		assertArrayEquals(new Object[] {"top", "if", "for", "else", "open"}, results);
	}

	@Test
	public void utilityLoadables() {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Halifax")); // a device not on UTC
		Object[] r;
		try {
			r = (Object[]) Host.run("local d = DictionaryUtils:createNewDictionary(); d:put(\"n\", 1); Global:put(\"g\", \"x\"); "
				+ "local c = EncryptionUtil:encrypt(\"secret text\", \"pass\"); "
				+ "return {NumberUtils:divide(7, 2), NumberUtils:divide(7.0, 2), NumberUtils:formatNumber(3.14159, \"0.00\"), "
				+ "BooleanUtils:or({false, true}), BooleanUtils:conditional(false, \"a\", \"b\"), "
				+ "StringUtils:replaceAll(\"a-b-c\", \"-\", \"+\"), StringUtils:subString(\"abcdef\", 1, 3), "
				+ "DateUtils:toSQLiteDateString(DateUtils:fromSQLiteString(\"2024-01-02 03:04:05\")), "
				+ "DateUtils:toIsoDateString(DateUtils:getDateForString(\"2024-01-02T03:04:05Z\")), "
				+ "DictionaryUtils:dictionaryAsJson(d):toString(), ObjectUtils:isNumber(\"1.5\", true), ObjectUtils:isString(d), "
				+ "RegexUtils:getMatcher(\"b+\", \"abbc\"):find(), EncryptionUtil:decrypt(c, \"pass\"), ObjectUtils:isEqual(c, \"secret text\"), "
				+ "EncryptionUtil:hash(\"abc\"), MIMETypeUtils:checkMIMEType(\"video/mp4\", \"MEDIA\"), "
				+ "MIMETypeUtils:checkMIMEType(\"text/plain\", \"image/png,video/mp4\"), MIMETypeUtils:checkMIMEType(\"text/plain\", \"MEDIA,text/plain\"), "
				+ "StringUtils:truncateString(\"abcdefghi\", 10), "
				+ "VersionUtils:parseVersionString(\"android Android = 42 [app.apk]\", \"android\"):getApkFile(), "
				+ "DeviceCapabilities:isAndroid(), HTTPRequestHelper:urlEncode(\"a b&c\"), Global:get(\"g\")};");
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
		assertArrayEquals(new Object[] {3, 3.5, "3.14", true, "b", "a+b+c", "bc", "2024-01-02 03:04:05", "2024-01-02T03:04:05Z", "{\"n\":1}", true, false,
				true, "secret text", false, "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", true, false, true, "abcdefghi", "app.apk",
				true, "a+b%26c", "x"}, r);
	}
}
