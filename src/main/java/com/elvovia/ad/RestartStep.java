/*
 * Posts the next pass of an OutputDrainStep chain; keepStopped turns true once any pass has
 * created a track and stays true from then on.
 */
package com.elvovia.ad;

final class RestartStep implements StateCallback<DecoderState> {
    final OutputDrainStep drain;
    final boolean restarted;
    @Override
    public void call(DecoderState s) {
        drain.t.postCommand(new OutputDrainStep(drain.t, drain.keepStopped || restarted));
    }

    RestartStep(OutputDrainStep drain, boolean restarted) {
        this.drain = drain;
        this.restarted = restarted;
    }
}
