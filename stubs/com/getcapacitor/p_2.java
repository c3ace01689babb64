// Stand-in for the callback that receives a permission answer: one of the callback interfaces that app.player.TaggedDispatcher implements.
package com.getcapacitor;

public interface p_2 {
    void d(Boolean granted);
}
