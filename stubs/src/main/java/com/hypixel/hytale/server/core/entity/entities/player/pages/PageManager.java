// Stand-in for the Hytale server's page manager of one player (not the real server). Instead of sending a page
// to a client it prints what the page built, and checks it against the .ui documents the plugin ships
// (Common/UI/Custom/<path>): a missing document or an #Id that no appended document declares is an error.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageManager {

    private static final Pattern ID = Pattern.compile("#(\\w+)");

    private final String owner;
    private InteractiveCustomUIPage<?> page;
    private UIEventBuilder events;

    public PageManager(String owner) {
        this.owner = owner;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, ui, events, store);
        this.page = page;
        this.events = events;

        StringBuilder out = new StringBuilder("[page " + owner + "] " + page.getClass().getSimpleName() + "\n");
        Set<String> declared = new HashSet<>();
        for (String document : ui.getDocuments()) {
            URL url = page.getClass().getClassLoader().getResource("Common/UI/Custom/" + document);
            if (url == null) {
                out.append("  [page ERROR] missing document Common/UI/Custom/").append(document).append("\n");
                continue;
            }
            try (InputStream in = url.openStream()) {
                Matcher m = ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) declared.add(m.group(1));
            } catch (Exception e) {
                out.append("  [page ERROR] unreadable ").append(document).append(": ").append(e).append("\n");
            }
        }
        ui.getLines().forEach(line -> out.append("  ").append(line).append("\n"));
        events.getBindings().forEach(b -> out.append("  bind ").append(b).append("\n"));
        ui.getSelectors().forEach(selector -> checkIds(selector, declared, out));
        events.getBindings().forEach(b -> checkIds(b.selector(), declared, out));
        System.out.print(out);
    }

    private static void checkIds(String selector, Set<String> declared, StringBuilder out) {
        Matcher m = ID.matcher(selector);
        while (m.find()) {
            if (!declared.contains(m.group(1))) {
                out.append("  [page ERROR] #").append(m.group(1)).append(" is declared by no appended document\n");
            }
        }
    }

    public void setPage(Ref<EntityStore> ref, Store<EntityStore> store, Page page) {
        this.page = null;
        System.out.println("[page " + owner + "] closed");
    }

    /** Fires the open page's binding of this type on this selector; '@' keys get the chosen value. */
    public void fire(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIEventBindingType type, String selector, String value) {
        UIEventBuilder.Binding binding = page == null ? null : events.getBindings().stream()
                .filter(b -> b.type() == type && b.selector().equals(selector))
                .findFirst().orElse(null);
        if (binding == null) {
            System.out.println("[page " + owner + "] no " + type + " binding on " + selector);
            return;
        }
        Map<String, String> data = new LinkedHashMap<>(binding.data().getValues());
        data.replaceAll((key, v) -> key.startsWith("@") ? value : v);
        page.handleEvent(ref, store, data);
    }
}
