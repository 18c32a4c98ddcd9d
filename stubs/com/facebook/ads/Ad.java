// Stand-in for the Facebook Audience Network SDK, which fails bytecode verification under
// Robolectric: there is no ad server, so every load is answered on the main thread with a plain
// placeholder ad.
package com.facebook.ads;

public interface Ad {
}
