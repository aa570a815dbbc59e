/*
 * Tests catalog lookups and sign-in against a local CatalogInstance holding three JSON entries,
 * which is stopped after each test. Lookup jobs run inside a flow, so the one value they emit can
 * be read with single. Sign-in jobs (variant 12) run on an AuthViewModel whose preferences point
 * at the instance address.
 */
package unnamed

import day.vitayuzu.neodb.util.EntryType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CatalogTest {
    private val instance = CatalogInstance(
        listOf(
            """{"type":"book","id":"1","title":"Dune"}""",
            """{"type":"movie","id":"2","title":"Dune"}""",
            """{"type":"book","id":"3","title":"Emma"}"""
        ).map { Json.parseToJsonElement(it).jsonObject }
    )
    /**
     * The repository holder wraps a data source holder, which holds the instance address and
     * Dispatchers.IO.
     */
    private val repository = SharedHolder(SharedHolder(instance.address, Dispatchers.IO))

    @AfterTest
    fun stop() = instance.stop()

    /**
     * single fails unless the job emits exactly one value; an exception from the job propagates
     * out of runBlocking.
     */
    private fun emitted(job: SuspendStateMachine) = runBlocking { flow<Any?> { callLambda(job, this) }.single() }

    @Test
    fun entryIsFetchedByTypeAndId() {
        val entry = emitted(SuspendStateMachine(repository, EntryType.BOOK, "3", null, 10)) as JsonObject
        assertEquals("Emma", entry.getValue("title").jsonPrimitive.content)
        // No book has id 9, so the lookup ends in IOException.
        assertFailsWith<IOException> { emitted(SuspendStateMachine(repository, EntryType.BOOK, "9", null, 10)) }
    }

    @Test
    fun searchKeepsMatchingEntriesOfCategory() {
        // "dune" matches ids 1 and 2, and the BOOK category keeps only id 1.
        val results = emitted(SuspendStateMachine(repository, "dune", RequestOptions(EntryType.BOOK), null, 11)) as JsonArray
        assertEquals(listOf("1"), results.map { it.jsonObject.getValue("id").jsonPrimitive.content })
    }

    private fun signIn(viewModel: AuthViewModel, code: String) = runBlocking { callLambda(SuspendStateMachine(viewModel, code, null, 12), null) }

    @Test
    fun signInStoresTokenOnlyForRightCode() {
        val preferences = InstancePreferences(InstanceSettings(instance.address))
        val viewModel = AuthViewModel(AuthRepository(preferences))
        // A wrong code fails the token exchange after registration has already saved a clientId;
        // the IOException escapes and isLoading is left true.
        assertFailsWith<IOException> { signIn(viewModel, "wrong") }
        assertTrue(viewModel.uiState.value.isLoading)
        assertNull(preferences.state.value.accessToken)
        // authorize is given the stored clientId and yields a code the instance accepts, so the
        // stored token must be one the instance issued.
        signIn(viewModel, instance.authorize(preferences.state.value.clientId!!))
        assertTrue(preferences.state.value.accessToken in instance.tokens)
    }

    @Test
    fun unreachableInstanceEndsWithoutToken() {
        val preferences = InstancePreferences(InstanceSettings(CatalogInstance(emptyList()).apply { stop() }.address))
        // The instance is stopped before use, so registration fails with IOException, which
        // registerClient turns into a FailureResult. The sign-in then returns Unit and stores
        // neither a clientId nor a token.
        assertEquals(Unit, signIn(AuthViewModel(AuthRepository(preferences)), "code"))
        assertNull(preferences.state.value.clientId)
        assertNull(preferences.state.value.accessToken)
    }
}
