package net.gallavik.xtalk.update

object UpdateCheck {

    /**
     * 지금 보여 줄 상태를 정한다.
     *
     * 세션이 켜져 있거나 답을 기다리는 중이면 설치를 보류한다.
     */
    fun decide(installedVersionCode: Int, manifest: UpdateManifest, gate: UpdateGate): UpdateStatus =
        when {
            // An equal or lower version code counts as up to date, so a downgrade is never
            // offered.
            manifest.versionCode <= installedVersionCode -> UpdateStatus.UpToDate
            // The session is checked first, so when both flags are set the session message is
            // shown.
            gate.sessionOn -> UpdateStatus.Held(manifest, "대화 중에는 설치하지 않습니다. 세션을 끄면 설치할 수 있습니다.")
            gate.awaitingAnswer -> UpdateStatus.Held(manifest, "답을 기다리는 중입니다. 받은 뒤에 설치하세요.")
            else -> UpdateStatus.Available(manifest)
        }

    /**
     * 내려받은 파일이 manifest와 들어맞는지 확인한다. 맞으면 null, 아니면 사용자 문장.
     *
     * 크기를 먼저 본다.
     */
    fun mismatch(manifest: UpdateManifest, actualSize: Long, actualSha256: String): String? {
        if (actualSize != manifest.size) {
            return "내려받은 크기가 다릅니다: ${actualSize}바이트, 예상 ${manifest.size}바이트"
        }
        // The hex case of the computed hash does not matter. The parser already lowercases the
        // manifest side.
        if (!actualSha256.equals(manifest.sha256, ignoreCase = true)) {
            return "내려받은 파일의 해시가 다릅니다. 설치하지 않습니다."
        }
        return null
    }
}
