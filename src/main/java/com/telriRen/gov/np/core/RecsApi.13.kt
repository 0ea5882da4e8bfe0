package com.telriRen.gov.np.core

import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.serialization.Serializable

// Recommendation data classes: topic envelopes, video rows and the "why" explanations.
public object RecsApi {
  /**
   * Missing "topics" decodes to an empty list rather than failing.
   */
  @Serializable
  private data class TopicsEnv(
    public val topics: List<TopicSuggestion> = emptyList(),
  )

  public data class VideoRow(
    public val id: String,
    public val title: String,
    public val items: List<JhalakApi.Video>,
    public val recs: Map<String, Rec>,
  )

  /**
   * All fields default, so an empty object decodes with a null rec.
   */
  @Serializable
  public data class Why(
    public val item: String = "",
    public val rec: Rec? = null,
    public val controls: Controls = Controls(),
  )
}
