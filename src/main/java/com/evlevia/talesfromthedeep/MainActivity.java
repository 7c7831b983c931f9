/*
 * Runs the whole app in one activity. A timed studio and title opener leads to a menu, and the
 * levels follow as views. The opener and menu live in the inflated layout and are switched by
 * visibility, while each level replaces the content view outright. Returning to the menu goes
 * through recreate(), whose saved state makes onCreate start at the menu. Level views report
 * through GameView.Listener. Which level view field is non-null, together with currentLevel,
 * decides what restarts and what follows. Quest inventory and scores are passed from a finished
 * level into the next level's constructor.
 */
package com.evlevia.talesfromthedeep;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.evlevia.talesfromthedeep.game.ChapterEndingView;
import com.evlevia.talesfromthedeep.game.ChapterLevelView;
import com.evlevia.talesfromthedeep.game.GameView;
import com.evlevia.talesfromthedeep.game.PumpLevelView;
import com.evlevia.talesfromthedeep.game.QuestInventory;

public class MainActivity extends AppCompatActivity {

    /**
     * The title screen is shown this long before the menu is reached without a tap.
     */
    private static final long OPENER_DURATION_MS = 2_200L;
    /**
     * The studio screen is shown this long before the title.
     */
    private static final long STUDIO_DURATION_MS = 3_000L;

    private enum Screen {
        STUDIO,
        TITLE,
        MENU,
        GAME,
        CHAPTER
    }

    /**
     * Posts on the main looper, so delayed opener steps run on the UI thread. It is cleared when a
     * level starts and in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private View openerStudio;
    private View openerTitle;
    private View mainMenu;
    private View skipHint;
    private GameView gameView;
    private PumpLevelView pumpLevelView;
    private ChapterLevelView chapterLevelView;
    private ChapterEndingView chapterEndingView;
    /**
     * Shared progress handed to each ChapterLevelView and PumpLevelView. It is replaced with a
     * fresh inventory whenever a menu choice other than the first is taken.
     */
    private QuestInventory campaignInventory;
    /**
     * Passed to PumpLevelView as its starting score. Only the menu sets it, always to 0.
     */
    private int pumpEntryScore;
    /**
     * Starting score for the next ChapterLevelView. It is set from the score of the level just
     * completed, or reset to 0 from the menu.
     */
    private int chapterEntryScore;
    /**
     * 1 means the GameView level, 2 the pump level or a ChapterLevelView, and 3 a ChapterLevelView.
     * Restart and completion branch on this value.
     */
    private int currentLevel = 1;
    /**
     * Decides what a root tap and the back key do, and which screen comes next in the opener.
     */
    private Screen currentScreen = Screen.STUDIO;

    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the pending opener step.
     */
    private final Runnable advanceOpener = this::showNextScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        openerStudio = findViewById(R.id.openerStudio);
        openerTitle = findViewById(R.id.openerTitle);
        mainMenu = findViewById(R.id.mainMenu);
        // The menu text position depends on measured sizes, so it is recomputed after each layout
        // pass.
        mainMenu.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> positionMenuText());
        skipHint = findViewById(R.id.skipHint);
        View root = findViewById(R.id.main);

        // A tap anywhere skips the current opener screen. On the menu, taps are left to the
        // buttons.
        root.setOnClickListener(v -> {
            if (currentScreen != Screen.MENU) {
                showNextScreen();
            }
        });

        wireMenu();
        // A fresh launch plays the opener. A restored state, including one from recreate(), goes
        // straight to the menu.
        showScreen(savedInstanceState == null ? Screen.STUDIO : Screen.MENU);
    }

    private void positionMenuText() {
        ImageView landscape = findViewById(R.id.menuLandscape);
        // The sizes are zero before the first layout; returning here also avoids dividing by them.
        if (landscape.getWidth() == 0 || landscape.getHeight() == 0) return;
        float density = getResources().getDisplayMetrics().density;
        // The larger ratio makes the image cover the view, as in a centred crop. Example: a
        // 1920x1080 view and a 1000x1000 image give scale 1.92 and scaledHeight 1920. That makes
        // imageTop 420, so titleTarget is 681.6 - 420 minus the top padding.
        float scale = Math.max(
                landscape.getWidth() / (float) landscape.getDrawable().getIntrinsicWidth(),
                landscape.getHeight() / (float) landscape.getDrawable().getIntrinsicHeight());
        float scaledHeight = landscape.getDrawable().getIntrinsicHeight() * scale;
        float imageTop = (scaledHeight - landscape.getHeight()) / 2f;
        float titleTarget = scaledHeight * 0.355f - imageTop - mainMenu.getPaddingTop();
        float subtitleTarget = scaledHeight * 0.635f - imageTop - mainMenu.getPaddingTop();

        View title = findViewById(R.id.menuTitle);
        View subtitle = findViewById(R.id.menuSubtitle);
        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) title.getLayoutParams();
        // The title box ends 12dp above the target, but is never shorter than 48dp.
        int desiredHeight = Math.max((int) (48f * density), (int) (titleTarget - 12f * density));
        // Layout params are only reassigned on a real change, because setLayoutParams requests a
        // new layout that would run this method again.
        if (titleParams.height != desiredHeight) {
            titleParams.height = desiredHeight;
            title.setLayoutParams(titleParams);
        }
        FrameLayout.LayoutParams subtitleParams = (FrameLayout.LayoutParams) subtitle.getLayoutParams();
        // The subtitle starts 30dp below its target, and the margin never goes negative.
        int desiredMargin = Math.max(0, (int) (subtitleTarget + 30f * density));
        if (subtitleParams.topMargin != desiredMargin) {
            subtitleParams.topMargin = desiredMargin;
            subtitle.setLayoutParams(subtitleParams);
        }
    }

    private void wireMenu() {
        findViewById(R.id.buttonStart).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Sohle wählen")
                .setItems(new String[] {
                        "Level 1 · Sohle 12",
                        "Level 2 · Verbindung und Förderstrecke",
                        "Level 3 · Schaltstrecke",
                        "Sohle 11 · Pumpensohle"
                }, (dialog, which) -> {
                    // The first entry keeps any existing inventory and plays the intro. The others
                    // reset inventory and scores so the chosen level starts clean: entries 1 and 2
                    // map to chapter levels 2 and 3, and entry 3 maps to the pump level.
                    if (which == 0) {
                        startLevel();
                    } else {
                        campaignInventory = new QuestInventory();
                        pumpEntryScore = 0;
                        chapterEntryScore = 0;
                        if (which == 3) startPumpLevel(); else startChapterLevel(which + 1);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show());
        // These buttons only open the placeholder dialog.
        findViewById(R.id.buttonRanking).setOnClickListener(v -> showPlaceholder());
        findViewById(R.id.buttonTutorial).setOnClickListener(v -> showPlaceholder());
        findViewById(R.id.buttonShare).setOnClickListener(v -> showPlaceholder());
        findViewById(R.id.buttonSettings).setOnClickListener(v -> showPlaceholder());
        findViewById(R.id.buttonAbout).setOnClickListener(v -> showPlaceholder());
        findViewById(R.id.buttonLanguage).setOnClickListener(v -> showLanguagePicker());
    }

    private void startLevel() {
        startLevel(true);
    }

    private void startLevel(boolean showArrivalIntro) {
        // Cancels any pending opener step, so it cannot switch screens over the game.
        handler.removeCallbacksAndMessages(null);
        currentScreen = Screen.GAME;
        currentLevel = 1;
        // Clearing the other level views makes pause and game-over logic treat GameView as the
        // active level.
        pumpLevelView = null;
        chapterLevelView = null;
        gameView = new GameView(this);
        // Restarting after game over passes false, so the arrival intro is not replayed.
        if (!showArrivalIntro) {
            gameView.skipIntro();
        }
        gameView.setListener(new GameView.Listener() {
            @Override
            public void onPauseRequested() {
                showPauseMenu();
            }

            @Override
            public void onLevelComplete(int score) {
                showLevelComplete(score);
            }

            @Override
            public void onGameOver(int score) {
                showGameOver(score);
            }
        });
        setContentView(gameView);
    }

    private void startChapterLevel(int level) {
        handler.removeCallbacksAndMessages(null);
        currentScreen = Screen.GAME;
        currentLevel = level;
        // Clearing pumpLevelView matters because showGameOver checks it before currentLevel.
        gameView = null;
        pumpLevelView = null;
        // Guards the path where no inventory exists yet.
        if (campaignInventory == null) campaignInventory = new QuestInventory();
        chapterLevelView = new ChapterLevelView(this, level, campaignInventory, chapterEntryScore);
        chapterLevelView.setListener(new GameView.Listener() {
            @Override public void onPauseRequested() { showPauseMenu(); }
            @Override public void onLevelComplete(int score) { showLevelComplete(score); }
            @Override public void onGameOver(int score) { showGameOver(score); }
        });
        setContentView(chapterLevelView);
    }

    private void startPumpLevel() {
        handler.removeCallbacksAndMessages(null);
        currentScreen = Screen.GAME;
        // Sharing level number 2 lets completion continue to chapter level 3, just as the level-2
        // chapter view does.
        currentLevel = 2;
        pumpLevelView = new PumpLevelView(this, campaignInventory, pumpEntryScore);
        pumpLevelView.setListener(new GameView.Listener() {
            @Override public void onPauseRequested() { showPauseMenu(); }
            @Override public void onLevelComplete(int score) { showLevelComplete(score); }
            @Override public void onGameOver(int score) { showGameOver(score); }
        });
        setContentView(pumpLevelView);
    }

    private void showGameOver(int score) {
        // The dialog cannot be cancelled, so the player must choose restart or menu.
        new AlertDialog.Builder(this)
                .setTitle(R.string.game_over_title)
                .setMessage(getString(R.string.game_over_message, score))
                .setCancelable(false)
                .setPositiveButton(R.string.restart_level, (dialog, which) -> {
                    // The pump level is checked first because it also uses currentLevel 2.
                    // Otherwise, levels 2 and 3 restart as chapter levels, and level 1 restarts
                    // without its intro.
                    if (pumpLevelView != null) {
                        startPumpLevel();
                    } else if (currentLevel >= 2) {
                        startChapterLevel(currentLevel);
                    } else {
                        startLevel(false);
                    }
                })
                .setNegativeButton(R.string.back_to_menu, (dialog, which) -> recreate())
                .show();
    }

    private void showPauseMenu() {
        // The level views are paused while the dialog is up. The dismiss listener resumes them
        // however the dialog closes, including just before a back-to-menu recreate().
        if (pumpLevelView != null) pumpLevelView.setPaused(true);
        if (chapterLevelView != null) chapterLevelView.setPaused(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.pause_title)
                .setMessage(R.string.pause_message)
                .setPositiveButton(R.string.continue_game, null)
                .setNegativeButton(R.string.back_to_menu, (dialog, which) -> recreate())
                .setOnDismissListener(dialog -> {
                    if (pumpLevelView != null) pumpLevelView.setPaused(false);
                    if (chapterLevelView != null) chapterLevelView.setPaused(false);
                })
                .show();
    }
    private void showLevelComplete(int score) {
        // Level 1 hands its inventory and score to chapter level 2.
        if (currentLevel == 1) {
            campaignInventory = gameView.getQuestInventory();
            chapterEntryScore = score;
            new AlertDialog.Builder(this)
                    .setTitle("Sohle 12 geschafft!")
                    .setMessage("Hinter dem Fahrstuhl ist die Hauptstrecke verschüttet. Ein Wartungsumgang führt zur Förderstrecke.\nPunkte: " + score)
                    .setCancelable(false)
                    .setPositiveButton("Zum Verbindungsgang", (dialog, which) -> startChapterLevel(2))
                    .setNegativeButton(R.string.back_to_menu, (dialog, which) -> recreate())
                    .show();
            return;
        }
        if (currentLevel == 2) {
            // Level 2 takes its inventory from whichever level-2 view is set, and its score
            // becomes the entry score for level 3.
            campaignInventory = pumpLevelView != null ? pumpLevelView.getQuestInventory() : chapterLevelView.getQuestInventory();
            chapterEntryScore = score;
            new AlertDialog.Builder(this)
                    .setTitle("Förderstrecke geschafft!")
                    .setMessage("Die Tür zur Schaltstrecke ist frei. Vielleicht findet Richy dort einen sicheren Weg.\nPunkte: " + score)
                    .setCancelable(false)
                    .setPositiveButton("Zur Schaltstrecke", (dialog, which) -> startChapterLevel(3))
                    .setNegativeButton(R.string.back_to_menu, (dialog, which) -> recreate())
                    .show();
            return;
        }

        // Any other level ends the chapter. The ending view replaces the game and receives a
        // callback that shows the final dialog. A CHAPTER screen also makes back call skip().
        chapterLevelView = null;
        currentScreen = Screen.CHAPTER;
        chapterEndingView = new ChapterEndingView(this, () -> new AlertDialog.Builder(this)
                .setTitle("Kapitel 1 abgeschlossen")
                .setMessage("Das gesamte Bergwerk ist betroffen. Richys nächstes Ziel ist die Maschinenhalle.\nPunkte: "
                        + score + "\nHier endet der aktuelle spielbare Abschnitt.")
                .setCancelable(false)
                .setPositiveButton(R.string.back_to_menu, (dialog, which) -> recreate())
                .show());
        setContentView(chapterEndingView);
    }

    @Override
    public void onBackPressed() {
        // On the ending, back skips it. In a level, back opens pause. On the opener or menu,
        // default handling applies.
        if (currentScreen == Screen.CHAPTER) {
            chapterEndingView.skip();
            return;
        }
        if (currentScreen == Screen.GAME) {
            showPauseMenu();
            return;
        }
        super.onBackPressed();
    }

    private void showNextScreen() {
        handler.removeCallbacks(advanceOpener);
        // The studio is followed by the title, and every other screen leads to the menu, which
        // ends the sequence.
        showScreen(currentScreen == Screen.STUDIO ? Screen.TITLE : Screen.MENU);
    }

    private void showScreen(Screen screen) {
        currentScreen = screen;
        openerStudio.setVisibility(screen == Screen.STUDIO ? View.VISIBLE : View.GONE);
        openerTitle.setVisibility(screen == Screen.TITLE ? View.VISIBLE : View.GONE);
        mainMenu.setVisibility(screen == Screen.MENU ? View.VISIBLE : View.GONE);
        findViewById(R.id.menuLandscape).setVisibility(screen == Screen.MENU ? View.VISIBLE : View.GONE);
        // The skip hint is shown only while an opener screen is visible.
        skipHint.setVisibility(screen == Screen.MENU ? View.GONE : View.VISIBLE);

        // Any pending step is removed before posting, so at most one advance is ever queued. From
        // launch, the title appears after 3000 ms and the menu 2200 ms later.
        handler.removeCallbacks(advanceOpener);
        if (screen != Screen.MENU) {
            long duration = screen == Screen.STUDIO ? STUDIO_DURATION_MS : OPENER_DURATION_MS;
            handler.postDelayed(advanceOpener, duration);
        }
    }
    private void showLanguagePicker() {
        String[] labels = {
                getString(R.string.language_german),
                getString(R.string.language_english),
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.language_title)
                .setItems(labels, (dialog, which) -> {
                    LocaleListCompat locales = LocaleListCompat.forLanguageTags(which == 0 ? "de" : "en");
                    // AppCompat applies the locale app-wide and recreates the activity when the
                    // locale changes, which then restores to the menu.
                    AppCompatDelegate.setApplicationLocales(locales);
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private void showPlaceholder() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.placeholder_title)
                .setMessage(R.string.placeholder_message)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending opener step, so it cannot touch the views of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
