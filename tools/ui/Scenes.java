/** Builds every scene object, one file per group of scenes. */
final class Scenes {
    static void build(Ui ui) throws Exception {
        // Each group adds its scene objects and texts to ui's one shared archive.
        MenuScenes.build(ui);
        DialogScenes.build(ui);
        ScoreScenes.build(ui);
        GameScenes.build(ui);
    }
}
