package galroVo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Map;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**	
 * GUI für den JavaDoc-Parser. Dieses Programm bereitet Quellcode mit Language-Kommentaren als Source für die
 * JavaDoc-Erstellung in den gewählten Sprachen vor und kann den Quellcode durchsuchen.
 */
public class GalroVo extends Application {
	/** Eingabefenster für Quellcode */
	private TextField tfInputFile;
	/** Eingabefenster für Speicherort */
	private TextField tfOutputFile;
	/** Eingabefenster für die Suche */
	private TextField tfSearch;
	/** Ausgabefenster */
	private TextArea cmdOut;
	/** Button für Quellcode-Ordner auswählen */
	private Button inputFileBtn;
	/** Button für Speicherort auswählen */
	private Button outputFileBtn;
	/** Button für Doc-Source generieren */
	private Button startJavaDocBtn;
	/** Button für Suche starten */
	private Button searchBtn;
	/** Button für Text leeren */
	private Button clearBtn;
	/** Option für Sprache */
	private ComboBox<String> languageSelection;
	/** Option für Doc-Source löschen vor erstellen */
	private CheckBox deleteDocSource;
	/** Option für kurze Ausgabe */
	private CheckBox kurzeAusgabe;
	private String FILE_SEP;

	/**
	 * Startet das GUI
	 * @param args Startparameter
	 */
	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void init() throws Exception {
		super.init();
		FILE_SEP = System.getProperty("file.separator");
		// Without the property, the separator from File is used.
		if (FILE_SEP == null) {
			FILE_SEP = File.separator;
		}
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		BorderPane root = new BorderPane();
		// createRoot must run first, since setActions and setArgs use the controls it creates.
		createRoot(root);
		setActions();
		setArgs();

		Scene sc = new Scene(root, 990, 610);
		primaryStage.setScene(sc);
		primaryStage.setTitle("JavaDoc Parser");
		primaryStage.show();
	}

	/**
	 * übernimmt Startparameter und setzt Anfangswerte
	 */
	private void setArgs() {
		Map<String, String> args = getParameters().getNamed();

		// The start folder is Documents, then Dokumente, then the home folder, whichever is found
		// first as a directory.
		File file = new File(System.getProperty("user.home") + FILE_SEP + "Documents");
		if (!file.isDirectory()) {
			file = new File(System.getProperty("user.home") + FILE_SEP + "Dokumente");
			if (!file.isDirectory()) {
				file = new File(System.getProperty("user.home"));
			}
		}

		// A named parameter --file=<path> replaces the default. The output field defaults to a
		// JavaDoc subfolder of it.
		String initFile = args.getOrDefault("file", file.getAbsolutePath());
		tfInputFile.setText(initFile);
		tfOutputFile.setText(initFile + FILE_SEP + "JavaDoc");
	}

	/**
	 * Actions für alle Buttons
	 */
	private void setActions() {
		inputFileBtn.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				String oldDir = tfInputFile.getText();
				File ordner = ordnerWaehlen(oldDir);
				if (ordner != null) {
					tfInputFile.setText(ordner.getAbsolutePath());
				}
			}
		});

		outputFileBtn.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				String oldDir = tfOutputFile.getText();
				File ordner = ordnerWaehlen(oldDir);
				if (ordner != null) {
					tfOutputFile.setText(ordner.getAbsolutePath());
				}
			}
		});

		startJavaDocBtn.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// A missing source or output folder is only printed to the error stream and does
				// not appear in the output area.
				try {
					parseDoc();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		searchBtn.setOnAction(event -> {
			File sourceDir = new File(tfInputFile.getText());
			if (!sourceDir.isDirectory()) {
				new IOException("Quellordner nicht gefunden!").printStackTrace();
				return;
			}
			parseDir(sourceDir, null, tfSearch.getText(), this::searchFile);
		});

		// Pressing Enter in the search field runs the search handler. This must follow the
		// searchBtn assignment, because getOnAction reads the handler set at this point.
		tfSearch.setOnAction(searchBtn.getOnAction());

		clearBtn.setOnAction(event -> {
			cmdOut.setText("");
		});
	}

	/**
	 * durchsucht Dateien nach angegebenen String
	 * @param source Quelldatei, die durchsucht werden soll
	 * @param target hat keine Auswirkung
	 * @param search string nach dem gesucht werden soll
	 */
	private void searchFile(File source, File target, String search) {
		try (BufferedReader in = new BufferedReader(new FileReader(source))) {
			if (!kurzeAusgabe.isSelected()) {
				cmdOut.appendText("durchsuche Datei " + source.getName() + "\n");
			}

			String zeile;
			// Numbers start at 1 and count every line read, including lines that do not match.
			int zeilenNr = 1;

			while ((zeile = in.readLine()) != null) {
				// The match is case-sensitive. An empty search string matches every line.
				if (zeile.contains(search)) {
					zeile = new String(zeile.getBytes(), Charset.forName("UTF-8"));
					if (!kurzeAusgabe.isSelected()) {
						cmdOut.appendText("\t" + zeilenNr + ": " + zeile + "\n");
					} else {
						cmdOut.appendText(source.getName() + "  -  " + zeilenNr + ":\t" + zeile.trim() + "\n");
					}
				}
				zeilenNr++;
			}
		} catch (IOException e) {
			e.printStackTrace();
			cmdOut.appendText("Suche fehlgeschlagen: " + e.getMessage() + "\n\n");
			return;
		}
		if (!kurzeAusgabe.isSelected()) {
			cmdOut.appendText("\tSuche abgeschlossen\n\n");
		}
	}

	/**
	 * generiert die Doc-Source in allen angegebenen Sprachen
	 * @throws IOException wenn Quell- oder Zielordner nicht existiert
	 */
	private void parseDoc() throws IOException {
		File sourceDir = new File(tfInputFile.getText());
		File docDir = new File(tfOutputFile.getText());
		if (!sourceDir.isDirectory()) {
			throw new IOException("Quellordner nicht gefunden!");
		}
		if (!docDir.isDirectory()) {
			throw new IOException("Zielordner nicht gefunden!");
		}

		String language = languageSelection.getSelectionModel().getSelectedItem();
		// The combined option is recognised only by its "&". It first writes the German tree, then
		// falls through with "Englisch" so the shared block below writes the English tree. For a
		// source folder "bitchanger" this gives DocSource/Deutsch/src/bitchanger and
		// DocSource/Englisch/src/bitchanger under the output folder.
		if (language.contains("&")) {
			language = "Deutsch";
			File docSource = new File(docDir,
					FILE_SEP + "DocSource" + FILE_SEP + language + FILE_SEP + "src" + FILE_SEP + sourceDir.getName());
			// mkdirs creates the whole DocSource/<language>/src/<folder> chain, and its result is
			// not checked.
			docSource.mkdirs();
			cmdOut.appendText("Erstelle Doc in " + language
					+ " - - - - - - - - - - - - - - - - - - - - - - - - - - - -\n\n");
			parseDir(sourceDir, docSource, language, this::parseJavaDocFile);
			language = "Englisch";
		}
		File docSource = new File(docDir,
				FILE_SEP + "DocSource" + FILE_SEP + language + FILE_SEP + "src" + FILE_SEP + sourceDir.getName());
		docSource.mkdirs();
		cmdOut.appendText("Erstelle Doc in " + language
				+ " - - - - - - - - - - - - - - - - - - - - - - - - - - - -\n\n");
		parseDir(sourceDir, docSource, language, this::parseJavaDocFile);
		cmdOut.appendText("Source für Doc vorbereitet.\n");
	}

	/**
	 * durchläuft eine Ordnerstruktur und führt eine übergebene Operation für alle Dateien durch
	 * @param source Quellordner
	 * @param target Zielordner
	 * @param search Hilfsvariable
	 * @param fp parsende Methode
	 */
	private void parseDir(File source, File target, String search, FileParser fp) {
		// listFiles gives null for a path that is not a readable directory. Returning here keeps
		// the loop below from failing.
		if (source.listFiles() == null) {
			return;
		}
		// Runs again in each recursive call, on the subfolder created just before. The search
		// passes a null target, so it never deletes anything.
		if (deleteDocSource.isSelected() && target != null) {
			emptyDir(target);
		}
		for (File x : source.listFiles()) {
			if (x.isDirectory()) {
				// An output folder inside the source folder is not copied into itself.
				if (target != null && x.equals(new File(tfOutputFile.getText()))) {
					continue;
				}
				File newTarget = null;
				if (target != null) {
					newTarget = new File(target, x.getName());
					newTarget.mkdir();
				}
				parseDir(x, newTarget, search, fp);
			} else {
				// When the target is null during a search, the file is built from its name alone.
				// searchFile ignores it.
				fp.parseFile(x, new File(target, x.getName()), search);
			}
		}
	}

	/**
	 * kopiert eine Quelldatei in eine Zieldatei und achtet auf Language-Kommentare<br>
	 * Zeilen mit $LANGUAGE=DE oder $LANGUAGE=EN werden für die gewählte Sprache als JavaDoc-Kommentar übernommen
	 * (Markierung entfernt), für die andere Sprache zu einem normalen Kommentar gemacht
	 * @param source Quelle
	 * @param target Ziel
	 * @param search Sprache
	 */
	private void parseJavaDocFile(File source, File target, String search) {
		try (BufferedReader in = new BufferedReader(new FileReader(source));
				PrintWriter out = new PrintWriter(new FileWriter(target))) {
			cmdOut.appendText("kopiere Datei " + source.getName() + "\n");

			String zeile;

			while ((zeile = in.readLine()) != null) {
				// The DE marker is tested first, so a line holding both markers is treated as
				// German. Only the marked line itself is changed. Lines without a marker are
				// copied unchanged.
				if (zeile.contains("$LANGUAGE=DE")) {
					if (search.equals("Deutsch")) {
						// Only the exact form "<!-- $LANGUAGE=DE -->" is removed. Other spellings
						// still match the test above but stay in the line.
						zeile = zeile.replace("<!-- $LANGUAGE=DE -->", "");
						if (!zeile.contains("/**")) {
							zeile = zeile.replace("/*", "/**");
						}
					} else if (search.equals("Englisch")) {
						// For the other language the opening becomes a plain comment, so JavaDoc
						// ignores it. The marker stays in the line.
						zeile = zeile.replace("/**", "/*");
					}

				} else if (zeile.contains("$LANGUAGE=EN")) {
					if (search.equals("Deutsch")) {
						zeile = zeile.replace("/**", "/*");
					} else if (search.equals("Englisch")) {
						zeile = zeile.replace("<!-- $LANGUAGE=EN -->", "");
						if (!zeile.contains("/**")) {
							zeile = zeile.replace("/*", "/**");
						}
					}
				}
				// println writes the platform line separator, so line endings may differ from the
				// source file.
				out.println(zeile);
			}
		} catch (IOException e) {
			e.printStackTrace();
			cmdOut.appendText("kopieren fehlgeschlagen: " + e.getMessage() + "\n\n");
			return;
		}
		cmdOut.appendText("kopieren abgeschlossen\n\n");
	}

	/**
	 * leert einen Ordner inklusive aller Unterordner 
	 * @param path Ordner
	 */
	private void emptyDir(File path) {
		// Contents are removed before their folder, because File.delete does not remove a
		// non-empty directory.
		for (File file : path.listFiles()) {
			if (file.isDirectory()) {
				emptyDir(file);
			}
			file.delete();
		}
	}

	/**
	 * Hilfsfenster zum Auswählen eines Ordners
	 * @param startDir Aktuell gesetzte Werte für Ordner
	 * @return die vom User ausgewählte Datei
	 */
	private File ordnerWaehlen(String startDir) {
		DirectoryChooser dc = new DirectoryChooser();
		dc.setTitle("Datei oder Ordner wählen");

		File startOrdner = new File(startDir);
		// An existing folder is opened directly, and an existing file opens at its parent.
		// Otherwise the chooser uses its own default.
		if (startOrdner.exists() && startOrdner.isDirectory()) {
			dc.setInitialDirectory(startOrdner);
		} else if (startOrdner.exists()) {
			dc.setInitialDirectory(startOrdner.getParentFile());
		}
		try {
			// A cancelled dialog returns null, and any exception is mapped to null too, so callers
			// need only the null check.
			return dc.showDialog(null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * erstellt Fensterlayout
	 * @param root BorderPane, in das das Layout gesetzt wird
	 */
	private void createRoot(BorderPane root) {
		VBox center = new VBox();
		Label inputFileL = new Label("Quellcode auswählen:");
		HBox inputFileSection = createInputFileSection();

		Label outputFileL = new Label("Speicherort für JavaDoc wählen:");
		HBox outputFileSection = createOutputFileSection();

		HBox languageSection = createLanguageSection();

		HBox searchSection = createSearchSection();

		cmdOut = new TextArea("");
		cmdOut.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		cmdOut.setEditable(false);
		VBox.setVgrow(cmdOut, Priority.ALWAYS);

		center.getChildren().addAll(inputFileL, inputFileSection, outputFileL, outputFileSection,
				languageSection, searchSection, cmdOut);
		center.setSpacing(5);
		center.setPadding(new Insets(30));
		root.setCenter(center);
	}

	/**
	 * Sprachsection von GUI
	 * @return HBox mit Section
	 */
	private HBox createLanguageSection() {
		HBox languageSection = new HBox();
		Label languageL = new Label("Sprache:");
		languageSelection = new ComboBox<>();
		languageSelection.getItems().addAll("Deutsch", "Englisch", "Deutsch & Englisch");
		// Index 2 preselects "Deutsch & Englisch", which parseDoc detects by its "&".
		languageSelection.getSelectionModel().select(2);

		deleteDocSource = new CheckBox("Doc-Source überschreiben");
		deleteDocSource.setSelected(true);

		startJavaDocBtn = new Button("JavaDoc Source generieren");

		tfSearch = new TextField("TODO");
		searchBtn = new Button("Suche starten");

		languageSection.setSpacing(20);
		languageSection.setAlignment(Pos.CENTER_LEFT);
		languageSection.getChildren().addAll(languageL, languageSelection, deleteDocSource, startJavaDocBtn);
		languageSection.setPadding(new Insets(20, 0, 10, 0));
		return languageSection;
	}

	/**
	 * Suchsection von GUI
	 * @return HBox mit Section
	 */
	private HBox createSearchSection() {
		HBox searchSection = new HBox();
		Label searchL = new Label("Source durchsuchen nach:");
		tfSearch = new TextField("TODO");
		kurzeAusgabe = new CheckBox("Kurze Ausgabe");
		searchBtn = new Button("Suche starten");
		clearBtn = new Button("Text leeren");
		searchSection.setSpacing(20);
		searchSection.setAlignment(Pos.CENTER_LEFT);
		searchSection.getChildren().addAll(searchL, tfSearch, kurzeAusgabe, searchBtn, clearBtn);
		searchSection.setPadding(new Insets(10, 0, 20, 0));
		return searchSection;
	}

	/**
	 * InputFile-Section von GUI
	 * @return HBox mit Section
	 */
	private HBox createInputFileSection() {
		HBox fileSection = new HBox();
		tfInputFile = new TextField();
		tfInputFile.setMaxSize(Double.MAX_VALUE, 30);
		tfInputFile.setMinWidth(300);
		inputFileBtn = new Button("Suchen");
		inputFileBtn.setMaxHeight(30);
		HBox.setHgrow(tfInputFile, Priority.SOMETIMES);
		fileSection.setSpacing(20);
		fileSection.getChildren().addAll(tfInputFile, inputFileBtn);
		return fileSection;
	}

	/**
	 * OutputFile-Section von GUI
	 * @return HBox mit Section
	 */
	private HBox createOutputFileSection() {
		HBox fileSection = new HBox();
		tfOutputFile = new TextField();
		tfOutputFile.setMaxSize(Double.MAX_VALUE, 30);
		tfOutputFile.setMinWidth(300);
		outputFileBtn = new Button("Suchen");
		outputFileBtn.setMaxHeight(30);
		HBox.setHgrow(tfOutputFile, Priority.SOMETIMES);
		fileSection.setSpacing(20);
		fileSection.getChildren().addAll(tfOutputFile, outputFileBtn);
		return fileSection;
	}

	/**
	 * Interface zur Methodenwahl in parseDir
	 */
	public interface FileParser {
		/**
		 * verarbeitet eine einzelne Datei, die von parseDir gefunden wurde
		 * @param source Quelldatei, die verarbeitet werden soll
		 * @param target Zieldatei, die beschrieben werden soll (bei der Suche nicht genutzt)
		 * @param search Sprache oder Search-String für Suche
		 */
		public void parseFile(File source, File target, String search);
	}
}
