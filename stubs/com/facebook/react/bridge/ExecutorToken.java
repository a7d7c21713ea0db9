// Stand-in for React Native (runs no JS): names the JS executor a call goes to; used only as a token.
package com.facebook.react.bridge;

public class ExecutorToken {
}
