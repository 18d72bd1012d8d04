// Stand-in of the Paper API for Neko: a command declared in plugin.yml, run by its executor (the plug-in
// until another is set) and completed by the executor when it completes, else by the plug-in.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, JavaPlugin owner) {
        super(name);
        this.owner = owner;
        this.executor = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? owner : executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = (executor instanceof TabCompleter completer ? completer : owner).onTabComplete(sender, this, alias, args);
        return completions == null ? List.of() : completions;
    }
}
