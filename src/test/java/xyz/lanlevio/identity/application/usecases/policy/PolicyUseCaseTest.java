/*
 * Exercises the policy use cases end to end against an in-process bunker reached through a real
 * connection, with the use cases talking to it only through the shared policy adapter. The bunker,
 * connection and adapter are fields, so each test method gets fresh ones under JUnit's default
 * per-method instance lifecycle, and tearDown shuts them down afterwards. The first test walks one
 * policy through create, read back, rename, attach, deactivate and delete; the second checks that
 * a rename keeps a rule's usage counter.
 */
package xyz.lanlevio.identity.application.usecases.policy;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerConnectionManager;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerPolicyAdapter;
import xyz.lanlevio.nsecbunker.admin.policy.PolicyManager;
import xyz.lanlevio.nsecbunker.core.model.BunkerPolicy;
import xyz.lanlevio.nsecbunker.core.server.InProcessBunker;

class PolicyUseCaseTest {

    private final InProcessBunker bunker = InProcessBunker.start();
    private final BunkerConnectionManager connection =
        new BunkerConnectionManager(bunker.getPubkey(), "11".repeat(32), List.of("ws://127.0.0.1:7777"));
    private final BunkerPolicyAdapter policies = new BunkerPolicyAdapter(() -> connection.getAdminClient().orElse(null));

    @AfterEach
    void tearDown() {
        // The connection is closed before the bunker is stopped, the reverse of the order in which
        // they were created.
        connection.close();
        bunker.stop();
    }

    @Test
    void createsUpdatesAttachesAndDeletesPolicy() {
        // The key "main" has to exist first, since the attach calls below expect success for
        // "main" but key-not-found for "nope".
        connection.createKey("main", null).join();
        SigningPolicy created = new CreatePolicyUseCase(policies).execute(new CreatePolicyUseCase.CreatePolicyRequest(
            "notes-only", List.of(PolicyRule.allowEventKind(1), PolicyRule.denyMethod("nip04_decrypt").withMaxUsage(5)))).join();
        assertThat(created.getRuleCount()).isEqualTo(2);
        List<PolicyRule> stored = new ListPoliciesUseCase(policies).getById(created.getId()).join().orElseThrow().getRules();
        assertThat(stored.get(0).getEventKind()).contains(1);
        assertThat(stored.get(1).isAllow()).isFalse();
        assertThat(stored.get(1).getMethod()).contains("nip04_decrypt");
        assertThat(stored.get(1).getMaxUsage()).contains(5L);

        SigningPolicy updated = new UpdatePolicyUseCase(policies)
            .execute(UpdatePolicyUseCase.UpdatePolicyRequest.updateName(created.getId(), "renamed")).join();
        assertThat(updated.getId()).isEqualTo(created.getId());
        assertThat(updated.getName()).isEqualTo("renamed");

        AttachPolicyToKeyUseCase attach = new AttachPolicyToKeyUseCase(policies, connection);
        assertThat(attach.execute(created.getId(), "main").join().success()).isTrue();
        assertThat(attach.execute(created.getId(), "nope").join().isKeyNotFound()).isTrue();
        assertThat(attach.execute("missing", "main").join().isPolicyNotFound()).isTrue();

        new UpdatePolicyUseCase(policies).execute(UpdatePolicyUseCase.UpdatePolicyRequest.updateActive(created.getId(), false)).join();
        // The only change since the successful attach is that the policy was deactivated, and
        // attaching it now reports the policy as invalid.
        assertThat(attach.execute(created.getId(), "main").join().isPolicyInvalid()).isTrue();

        assertThat(new DeletePolicyUseCase(policies).execute(created.getId()).join().success()).isTrue();
        // This expects an empty list, which holds only because this test's bunker starts with no
        // policies and the one policy it created was just deleted.
        assertThat(policies.listPolicies().join()).isEmpty();
    }

    @Test
    void updateKeepsTheUsageOfLimitedRules() {
        connection.createKey("main", null).join();
        PolicyManager manager = connection.getAdminClient().orElseThrow().policyManager();
        // The policy is built with the bunker's own model so its rule can start with currentUsage
        // 4 of maxUsage 5. The rename below must leave that 4 untouched instead of resetting it.
        BunkerPolicy used = manager.createPolicy(BunkerPolicy.builder().name("notes").active(true)
            .rule(xyz.lanlevio.nsecbunker.core.model.PolicyRule.builder()
                .type(xyz.lanlevio.nsecbunker.core.model.PolicyRule.RuleType.ALLOW).eventKind(1).maxUsage(5L).currentUsage(4).build())
            .build()).join();

        new UpdatePolicyUseCase(policies).execute(UpdatePolicyUseCase.UpdatePolicyRequest.updateName(used.getId(), "renamed")).join();

        assertThat(manager.getPolicy(used.getId()).join().getRules().get(0).getCurrentUsage()).isEqualTo(4);
    }
}
