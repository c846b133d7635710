/*
 * Launches the GalroVo JavaFX application with a source folder as startup argument, waits for its
 * first window and then drives its controls through CSS lookups on the scene graph root. Every
 * interaction goes through fx, which runs it on the FX thread and waits for the result. ausfuehren
 * returns only the text that one action appended to the output area. The static root and
 * startFelder are set once in starten and shared by all tests, so the output area keeps growing
 * from one test to the next.
 */
package galroVo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Window;

/**
 * Startet das Programm wie main und bedient sein Fenster über den Scene Graph.
 */
class GalroVoTest {
	@TempDir
	static Path tmp;
	static Path quelle;
	/**
	 * Stays null until the application has shown a window.
	 */
	static Parent root;
	/**
	 * Read right after startup, before any test overwrites the fields.
	 */
	static List<String> startFelder;

	static final List<String> DATEI_A = List.of("/* <!-- $LANGUAGE=DE --> de */", "\t/** <!-- $LANGUAGE=EN --> en */",
			"int a; /* plain */");
	/**
	 * Swaps the comment styles of A's first two lines and sits in a subfolder, so the recursive
	 * walk is covered too.
	 */
	static final List<String> DATEI_B = List.of("/** <!-- $LANGUAGE=DE --> de */", "/* <!-- $LANGUAGE=EN --> en */");

	@BeforeAll
	static void starten() throws Exception {
		quelle = tmp.resolve("quelle");
		Files.createDirectories(quelle.resolve("sub"));
		Files.write(quelle.resolve("A.java"), DATEI_A);
		Files.write(quelle.resolve("sub").resolve("B.java"), DATEI_B);

		// Application.launch blocks until the application exits, so it runs on its own daemon
		// thread, which does not keep the JVM alive.
		Thread t = new Thread(() -> Application.launch(GalroVo.class, "--file=" + quelle));
		t.setDaemon(true);
		t.start();
		// Polls every 100 ms, at most 300 times (about 30 seconds), and reads the window list on
		// the FX thread.
		for (int i = 0; i < 300 && root == null; i++) {
			Thread.sleep(100);
			root = fx(() -> Window.getWindows().isEmpty() ? null : Window.getWindows().get(0).getScene().getRoot());
		}
		// Text fields 0 and 1 serve as the source and target folder.
		startFelder = fx(() -> List.of(((TextField) control(".text-field", 0)).getText(),
				((TextField) control(".text-field", 1)).getText()));
	}

	@AfterAll
	static void beenden() {
		// Ends the FX toolkit, so the launch call on the daemon thread returns.
		Platform.exit();
	}

	/** führt eine Aktion auf dem FX-Thread aus und wartet auf ihr Ergebnis */
	static <T> T fx(Callable<T> aktion) throws Exception {
		// Exceptions thrown by the action reach the caller as ExecutionException, and get throws
		// TimeoutException after 30 seconds.
		FutureTask<T> task = new FutureTask<>(aktion);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	static Node control(String selector, int index) {
		// The tests rely on the order of lookupAll for indexes 0 to 2; an index beyond the matches
		// throws.
		return root.lookupAll(selector).toArray(new Node[0])[index];
	}

	static Button button(String text) {
		// get throws NoSuchElementException if no button carries this text.
		return (Button) root.lookupAll(".button").stream().filter(b -> ((Button) b).getText().equals(text))
				.findFirst().get();
	}

	static TextArea ausgabe() {
		return (TextArea) control(".text-area", 0);
	}

	/** setzt Quell- und Zielordner, führt die Aktion aus und gibt den neu ausgegebenen Text zurück */
	static String ausfuehren(String quellOrdner, String zielOrdner, Runnable aktion) throws Exception {
		return fx(() -> {
			((TextField) control(".text-field", 0)).setText(quellOrdner);
			((TextField) control(".text-field", 1)).setText(zielOrdner);
			// With 120 characters already present and 30 appended, substring(120) returns just
			// those 30; if the action shortened the text, substring would throw.
			int laenge = ausgabe().getLength();
			aktion.run();
			return ausgabe().getText().substring(laenge);
		});
	}

	@SuppressWarnings("unchecked")
	static String generieren(String sprache, boolean ueberschreiben, String quellOrdner, Path ziel)
			throws Exception {
		return ausfuehren(quellOrdner, ziel.toString(), () -> {
			((ComboBox<String>) control(".combo-box", 0)).getSelectionModel().select(sprache);
			((CheckBox) control(".check-box", 0)).setSelected(ueberschreiben);
			button("JavaDoc Source generieren").fire();
		});
	}

	static String suchen(String quellOrdner, String text, boolean kurz, boolean enter) throws Exception {
		// The target field is left empty because the search only uses the source folder, search
		// field 2 and check box 1 for the short form.
		return ausfuehren(quellOrdner, "", () -> {
			TextField suche = (TextField) control(".text-field", 2);
			suche.setText(text);
			((CheckBox) control(".check-box", 1)).setSelected(kurz);
			if (enter) {
				// An ActionEvent on the field stands for pressing Enter, which must give the same
				// output as the button.
				suche.fireEvent(new ActionEvent());
			} else {
				button("Suche starten").fire();
			}
		});
	}

	static Path baum(Path ziel, String sprache) {
		// For source folder quelle and Deutsch this gives ziel/DocSource/Deutsch/src/quelle.
		return ziel.resolve("DocSource").resolve(sprache).resolve("src").resolve("quelle");
	}

	@Test
	void startparameterSetztQuellUndZielordner() throws Exception {
		assertEquals(List.of(quelle.toString(), quelle + File.separator + "JavaDoc"), startFelder);
	}

	@Test
	void generiertDeutschUndEnglisch() throws Exception {
		Path ziel = Files.createTempDirectory(tmp, "ziel");
		String text = generieren("Deutsch", true, quelle.toString(), ziel);
		assertTrue(text.startsWith("Erstelle Doc in Deutsch"));
		assertTrue(text.contains("kopiere Datei A.java\nkopieren abgeschlossen\n"));
		assertTrue(text.endsWith("Source für Doc vorbereitet.\n"));
		assertEquals(List.of("/**  de */", "\t/* <!-- $LANGUAGE=EN --> en */", "int a; /* plain */"),
				Files.readAllLines(baum(ziel, "Deutsch").resolve("A.java")));
		assertEquals(List.of("/**  de */", "/* <!-- $LANGUAGE=EN --> en */"),
				Files.readAllLines(baum(ziel, "Deutsch").resolve("sub").resolve("B.java")));
		assertFalse(Files.exists(baum(ziel, "Englisch")));

		ziel = Files.createTempDirectory(tmp, "ziel");
		generieren("Englisch", true, quelle.toString(), ziel);
		assertEquals(List.of("/* <!-- $LANGUAGE=DE --> de */", "\t/**  en */", "int a; /* plain */"),
				Files.readAllLines(baum(ziel, "Englisch").resolve("A.java")));
		assertEquals(List.of("/* <!-- $LANGUAGE=DE --> de */", "/**  en */"),
				Files.readAllLines(baum(ziel, "Englisch").resolve("sub").resolve("B.java")));
		assertFalse(Files.exists(baum(ziel, "Deutsch")));

		ziel = Files.createTempDirectory(tmp, "ziel");
		text = generieren("Deutsch & Englisch", true, quelle.toString(), ziel);
		assertTrue(text.indexOf("Erstelle Doc in Deutsch") < text.indexOf("Erstelle Doc in Englisch"));
		assertEquals("/**  de */", Files.readAllLines(baum(ziel, "Deutsch").resolve("A.java")).get(0));
		assertEquals("\t/**  en */", Files.readAllLines(baum(ziel, "Englisch").resolve("A.java")).get(1));

		// Here the target lies inside the source (innen/quelle/JavaDoc), and the tree may contain
		// only A.java, so the target's own content is not copied in again.
		ziel = Files.createDirectories(tmp.resolve("innen").resolve("quelle").resolve("JavaDoc"));
		Files.write(ziel.resolveSibling("A.java"), DATEI_A);
		generieren("Deutsch", true, ziel.getParent().toString(), ziel);
		assertEquals(List.of("A.java"), List.of(baum(ziel, "Deutsch").toFile().list()));
	}

	@Test
	void ueberschreibenLeertDenZielbaum() throws Exception {
		Path ziel = Files.createTempDirectory(tmp, "ziel");
		Path alt = baum(ziel, "Deutsch").resolve("sub").resolve("Alt.java");
		Files.createDirectories(alt.getParent());
		Files.createFile(alt);
		// Without overwrite an existing file survives; with overwrite the tree is emptied before
		// copying.
		generieren("Deutsch", false, quelle.toString(), ziel);
		assertTrue(Files.exists(alt));
		generieren("Deutsch", true, quelle.toString(), ziel);
		assertFalse(Files.exists(alt));
		assertTrue(Files.exists(alt.resolveSibling("B.java")));
	}

	@Test
	void fehlenderOrdnerSchreibtNichts() throws Exception {
		Path ziel = Files.createTempDirectory(tmp, "ziel");
		// A missing source produces no output and leaves the target empty; a missing target is not
		// created.
		assertEquals("", generieren("Deutsch", true, tmp.resolve("fehlt").toString(), ziel));
		assertEquals(0, ziel.toFile().list().length);
		assertEquals("", generieren("Deutsch", true, quelle.toString(), ziel.resolve("fehlt")));
		assertFalse(Files.exists(ziel.resolve("fehlt")));
	}

	@Test
	void suchtZeilenImQuellcode() throws Exception {
		String lang = suchen(quelle.toString(), "LANGUAGE=EN", false, false);
		assertTrue(lang.contains("durchsuche Datei A.java\n\t2: \t/** <!-- $LANGUAGE=EN --> en */\n\tSuche abgeschlossen\n\n"));
		assertTrue(lang.contains("durchsuche Datei B.java\n\t2: /* <!-- $LANGUAGE=EN --> en */\n\tSuche abgeschlossen\n\n"));
		assertEquals(lang, suchen(quelle.toString(), "LANGUAGE=EN", false, true));
		// The lowercase term finds nothing.
		assertEquals("", suchen(quelle.toString(), "language=en", true, false));

		String kurz = suchen(quelle.toString(), "/** <!-- $LANGUAGE=EN", true, false);
		assertEquals("A.java  -  2:\t/** <!-- $LANGUAGE=EN --> en */\n", kurz);
		assertEquals("", suchen(tmp.resolve("fehlt").toString(), "plain", false, false));
	}

	@Test
	void textLeerenLeertDieAusgabe() throws Exception {
		suchen(quelle.toString(), "plain", false, false);
		assertEquals("", fx(() -> {
			// Runs after a search has filled the area, so clearing must leave it completely empty.
			button("Text leeren").fire();
			return ausgabe().getText();
		}));
	}
}
