package net.gallavik.xtalk.update

/** manifest를 해석하지 못했을 때 던진다. 메시지는 사용자에게 그대로 보여 줘도 되는 문장이다. */
class ManifestException(message: String) : Exception(message)
