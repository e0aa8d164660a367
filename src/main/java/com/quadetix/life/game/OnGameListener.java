package com.quadetix.life.game;

/**
 * Called once per generation on the worker thread that tripped the barrier.
 */
public interface OnGameListener {

    /**
     * Call {@link GameEngine#getEndlessMatrixUpdate(EndlessMatrix.Update)} for getting current
     * game state.
     * @param gameEngine current GameEngine instance.
     */
    void onNextGeneration(GameEngine gameEngine);
}
